/*
 * Shows check-rate graphs for one book in two tabs: pages (per day, or grouped by week or month)
 * and members. On a first start the counts come from the database; after recreation they and the
 * adapter rows are restored from the Bundle. Tab views are built lazily by createTabContent, which
 * runs SQL only when an adapter is still empty. The options menu toggles sorting on the current
 * tab, switches the time grouping (reloading tab 1), or shares a text report. The chosen grouping
 * is written to sysdata GRAPH_TIME on back press and read again on the next start.
 */
package kgm.check;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Graph extends CommonDB implements TabHost.TabContentFactory
{
    /**
     * pcnt and mcnt also serve as the 100% baselines of the member and page adapters respectively.
     */
    int pcnt, mcnt; // 계획수, 멤버수
    int ccnt; // 체크수
    TabHost tabh;
    GraphAdapterDays adap_p;
    GraphAdapters adap_m;
    ListView list_p, list_m;
    /**
     * 1 means sorted by text ascending, 2 by count descending; each fresh load starts at 1 because
     * the SQL already orders by text.
     */
    int sort_p, sort_m; // 소트 상태
    /**
     * Holds one of the menu item ids R.id.one, R.id.week or R.id.month, so it can be passed
     * straight to menu.findItem.
     */
    int m_time;
  
    @Override
    public void onCreate(Bundle savedInstanceState) 
    { 
        super.onCreate(savedInstanceState);
        setContentView(R.layout.graph);
        ViewGraph.dpi = get_dpi();
        tabh = (TabHost)findViewById(R.id.tabHost);
        tabh.setup();

        if (savedInstanceState == null)
        {
            pcnt = Integer.parseInt(mdb.get_data("select count(1) from page   where book=" + m_book));
            mcnt = Integer.parseInt(mdb.get_data("select count(1) from member where book=" + m_book));
            ccnt = Integer.parseInt(mdb.get_data("select count(1) from checks where book=" + m_book));
            sort_p = 1;
            sort_m = 1;
            
            m_time = toInt(mdb.get_sysdata("GRAPH_TIME"));
            // A missing or foreign stored value falls back to per-day mode, which keeps
            // menu.findItem(m_time) valid later.
            if (m_time != R.id.one && m_time != R.id.week && m_time != R.id.month) m_time = R.id.one;
        }
        else
        {
            pcnt = savedInstanceState.getInt("pcnt");
            mcnt = savedInstanceState.getInt("mcnt");
            ccnt = savedInstanceState.getInt("ccnt");
            sort_p = savedInstanceState.getInt("sort_p");
            sort_m = savedInstanceState.getInt("sort_m");
            m_time = savedInstanceState.getInt("m_time");
        }
        
        // The rate compares all checks with pcnt*mcnt, the number of possible page-member pairs.
        setTitle(s(R.string.rate) + percent(ccnt, pcnt*mcnt) + " - " + m_booknm);
        list_p = new ListView(this);
        list_m = new ListView(this);

        adap_p = new GraphAdapterDays(get_Inflater(), mcnt);
        adap_m = new GraphAdapters(get_Inflater(), pcnt);
        // Rows are restored before the adapters are attached, so createTabContent sees a non-zero
        // count and skips the SQL reload.
        if (savedInstanceState != null)
        {
            adap_p.ins(savedInstanceState.getStringArray("adap_p"));
            adap_m.ins(savedInstanceState.getStringArray("adap_m"));
        }
        
        list_p.setAdapter(adap_p);
        list_m.setAdapter(adap_m);

        list_p.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
            {
                // Only per-day rows carry a page id; in week or month mode the id column holds the
                // page count of the group.
                if (m_time != R.id.one) return;
                
                Intent intent = get_book_intent(PageDetail.class);
                intent.putExtra("page", adap_p.getid(pos));
                startActivity(intent);
            }
        });
 
        list_m.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
            {
                Intent intent = get_book_intent(MemberDetail.class);
                intent.putExtra("member", adap_m.getid(pos));
                intent.putExtra("name", adap_m.getItem(pos));
                startActivity(intent);
            }
        });
        
        tabh.addTab(tabh.newTabSpec("tab1")
                        .setIndicator(tabTitle(m_time), getResources().getDrawable(android.R.drawable.ic_menu_recent_history))
                        .setContent(this));

        tabh.addTab(tabh.newTabSpec("tab2")
                        .setIndicator(String.format(s(R.string.tab_member), mcnt), getResources().getDrawable(R.drawable.member))
                        .setContent(this));
        
        if (savedInstanceState != null)
        {
            list_select(list_p, savedInstanceState.getInt("list_p_pos"));
            list_select(list_m, savedInstanceState.getInt("list_m_pos"));
            tabh.setCurrentTab(savedInstanceState.getInt("tab"));
        }

        tabh.setOnTabChangedListener(new TabHost.OnTabChangeListener() 
        {
            public void onTabChanged(String tag) 
            {
                // Rebuilding the menu lets onPrepareOptionsMenu switch the sort label and the time
                // group's visibility to the new tab.
                invalidateOptionsMenu();
            }
        });
    }

    public void onBackPressed() 
    {
        // 시스템 설정 저장
        mdb.set_sysdata("GRAPH_TIME", m_time+"");
        
        super.onBackPressed();
    }

    protected String tabTitle(int mt)
    {
        return String.format(s(R.string.tab_time), s(mt == R.id.one ? R.string.time : (mt == R.id.week ? R.string.week : R.string.month)), pcnt);
    }

    /**
     * Returns three columns for GraphAdapters.sql_load: id, text and count. Per day these are the
     * page id, days||gubun and the page's check count. Grouped, they are the number of pages, the
     * group key and the mean checks per page times 1000. Example: three pages with 5, 4 and 3
     * checks give 12*1000/3 = 4000.
     */
    protected String timeSql(int mt)
    {
        if (mt == R.id.one)
            return "select page, days||gubun, "+
                            "(select count(1) from checks where book=" + m_book + " and page=a.page) " +
            		" from page a " +
            		"where book=" + m_book + " order by days asc, gubun asc";
            
        // days must start with YYYYMMDD; for weeks, subtracting SQLite's %w weekday (0 = Sunday)
        // yields that week's Sunday as YYYYMMDD, while months use the YYYYMM prefix.
        String date = mt == R.id.week ? "strftime('%Y%m%d', datetime(substr(days,1,4)||'-'||substr(days,5,2)||'-'||substr(days,7,2), strftime('-%w day',substr(days,1,4)||'-'||substr(days,5,2)||'-'||substr(days,7,2))))" : "substr(days,1,6)";
        return "select count(1), " + date + ", " +
                "sum((select count(1) from checks where book=" + m_book + " and page=a.page)) * 1000 / count(1) " + // 비율은 1000배 한 정수로 가져옴
                " from page a " +
                "where book=" + m_book + 
                " group by " + date +
                " order by " + date + " asc";
    }    
    
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        outState.putInt("pcnt", pcnt);
        outState.putInt("mcnt", mcnt);
        outState.putInt("ccnt", ccnt);
        outState.putInt("sort_p", sort_p);
        outState.putInt("sort_m", sort_m);
        // Rows are saved as flat string triples so ins can rebuild them without another query.
        outState.putStringArray("adap_p", adap_p.outs());
        outState.putStringArray("adap_m", adap_m.outs());
        
        outState.putInt("list_p_pos", list_p.getFirstVisiblePosition());
        outState.putInt("list_m_pos", list_m.getFirstVisiblePosition());
        outState.putInt("tab", tabh.getCurrentTab());
        outState.putInt("m_time", m_time);
    }
    
    public int get_dpi()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.densityDpi;
    }
    

    @Override
    public View createTabContent(String tag) 
    {
        // The tag strings must match the ones given to newTabSpec in onCreate.
        if (tag.equals("tab1"))
        {
            if (adap_p.getCount() == 0)
            {
                adap_p.sql_load(mdb, timeSql(m_time));
            }
            return list_p;
        }
        if (tag.equals("tab2"))
        {
            if (adap_m.getCount() == 0)
            {
                String sql = "select member, name, " +
                        "(select count(1) from checks where book=" + m_book + " and member=a.member) " +
                        " from member a " +
                        "where book=" + m_book + " order by name asc";
    
                adap_m.sql_load(mdb, sql);
            }
            return list_m;
        }
        return null;
    }

    public boolean onCreateOptionsMenu(Menu menu) 
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.graph, menu);

        return true;
    }

    public boolean onPrepareOptionsMenu(Menu menu) 
    {
        super.onPrepareOptionsMenu(menu);
        
        int img, title;
        if (tabh.getCurrentTab() == 0)
        {
            // The label names the sort the next tap will apply, not the current one.
            title = sort_p == 1 ? R.string.sort_rate : R.string.sort_time;
            img = sort_p == 1 ? android.R.drawable.ic_menu_sort_by_size : android.R.drawable.ic_menu_sort_alphabetically;
        }
        else
        {
            title = sort_m == 1 ? R.string.sort_rate : R.string.sort_name;
            img = sort_m == 1 ? android.R.drawable.ic_menu_sort_by_size : android.R.drawable.ic_menu_sort_alphabetically;
        }
        MenuItem sortItem = menu.findItem(R.id.sort);
        sortItem.setIcon(img);
        sortItem.setTitle(title);

        // The grouping items act as checkable items; marking m_time shows the active grouping.
        menu.findItem(m_time).setChecked(true);
        
        // 그룹별 보이기/감추기
        menu.setGroupVisible(R.id.time, tabh.getCurrentTab() == 0);

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) 
    { 
        int itemid = item.getItemId();
        if (itemid == R.id.sort) // Sort
        {
            if (tabh.getCurrentTab() == 0)
            {
                sort_p = sort_p == 1 ? 2 : 1;
                // Mode 1 sorts ascending by text (chronological for YYYYMMDD keys, alphabetical
                // for names); mode 2 sorts descending by count, which is the rate value.
                adap_p.sort(sort_p, sort_p == 1); 
                adap_p.notifyDataSetChanged();
                list_select(list_p, 0);
            }
            else
            {
                sort_m = sort_m == 1 ? 2 : 1;
                adap_m.sort(sort_m, sort_m == 1); 
                adap_m.notifyDataSetChanged();
                list_select(list_m, 0);
            }
            invalidateOptionsMenu();
            return true;
        } 
        if (itemid == R.id.share) // Share
        { 
            send_report();
            return true; 
        } 
        if (itemid == R.id.one || itemid == R.id.week || itemid == R.id.month) // one, week, month
        { 
            // Choosing the active grouping again skips the reload.
            if (itemid == m_time) return true;
            
            m_time = itemid;
            ((TextView)tabh.getTabWidget().getChildAt(0).findViewById(android.R.id.title)).setText(tabTitle(m_time));

            adap_p.clear();
            adap_p.sql_load(mdb, timeSql(m_time));
            adap_p.notifyDataSetChanged();
            // The reloaded rows arrive in SQL date order, which matches sort mode 1.
            sort_p = 1;
            invalidateOptionsMenu();
            return true; 
        }
        
        return super.onOptionsItemSelected(item); 
    } 

    /**
     * Builds the book name, overall rate and a blank line, then appends one line per row of the
     * visible tab, and hands the text to send_text.
     */
    protected void send_report()
    {
        StringBuffer sb = new StringBuffer();
        append(sb, m_booknm);
        append(sb, percent(ccnt, pcnt*mcnt));
        append(sb, "");
        if (tabh.getCurrentTab() == 0)
        {
            adap_p.get_report(sb);
        }
        else
        {
            adap_m.get_report(sb);
        }
        send_text(sb.toString());
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    class GraphAdapters extends ItemAdapters
    {
        /**
         * Members use pcnt as the baseline, so a bar is pages checked divided by page count.
         */
        int scnt; // 100% 기준

        public GraphAdapters(LayoutInflater inflater, int _total) 
        {
            super(inflater);
            scnt = _total;
        }

        public View getView(int pos, View cv, ViewGroup parent) 
        { 
            View v = cv;
            if (v == null) v = Inflater.inflate(R.layout.row_graph, parent, false);
            
            CRow row = getCRow(pos);
            
            set_txt(v, R.id.txt1, row.s1);
            set_txt(v, R.id.txt2, row.s2);
            set_txt(v, R.id.txt3, row.s3);
            ((ViewGraph)v.findViewById(R.id.graph)).set(row.f);
            // A recycled row view keeps its old drawing until it is invalidated with the new
            // fraction.
            v.findViewById(R.id.graph).invalidate();

            return v; 
        }

        protected CRow getCRow(int pos)
        {
            CRow row = new CRow();
            row.s1 = getItem(pos);
            row.s2 = "";
            row.s3 = items.get(pos).cnt+"";
            // A zero baseline would make the float division give Infinity or NaN, so the bar is
            // drawn empty instead.
            row.f = scnt == 0 ? 0 : items.get(pos).cnt / (float)scnt;
            return row;
        }
        
        ////////////////////////////////////////////////////////////////////////////////
        class CRow // 그래프 리스트 로우
        {
            String s1, s2, s3;
            float f;
        }

        /**
         * The query must return int, string, int per row; rows are appended, so callers clear
         * first when reloading.
         */
        public void sql_load(DB mdb, String sql)
        {
            Cursor cr = mdb.getReadableDatabase().rawQuery(sql, null);
            while (cr.moveToNext())
            {
                add(cr.getInt(0), cr.getString(1), cr.getInt(2));
            }
            cr.close();
            mdb.close();
        }

        public void get_report(StringBuffer sb) 
        {
            for (int i = 0; i < getCount(); i++)
            {
                CRow row = getCRow(i);
                // Index width 2, label left-aligned in 18, rate right-aligned in 7, then count
                // over baseline, e.g. " 1. A              50.0%(3/6)" if percent renders that way.
                String ft = "%2s. %-18s%7s(%s/%d)";
                append(sb, String.format(ft, i+1, row.s1 + (empty(row.s2) ? "" : " " + row.s2), percent(row.f), row.s3, scnt));
            }
        }
    } 

    ////////////////////////////////////////////////////////////////////////////////
    class GraphAdapterDays extends GraphAdapters
    {
        public GraphAdapterDays(LayoutInflater inflater, int _total)
        {
            super(inflater, _total);
        }

        @Override
        protected CRow getCRow(int pos)
        {
            CRow row = new CRow();

            String t = getItem(pos);
            float f = items.get(pos).cnt;
            
            if (m_time == R.id.one)
            {
                // Per-day text is the 8-digit date followed by an optional gubun suffix; shorter
                // text would throw here.
                row.s1 = sDay(t.substring(0, 8));
                row.s2 = sWeek(t.substring(0, 8)) + (empty(t.substring(8)) ? "" : " " + t.substring(8));
                row.s3 = ((int)f)+"";
            }
            else
            {
                // Undoes the SQL's ×1000 scaling: 4000 becomes 4.0 mean checks per page, and with
                // mcnt 5 the bar is 4.0/5 = 0.8.
                f = f / 1000;
                row.s1 = sMonth(t);
                row.s2 = m_time == R.id.week ? sweek(t) + " " : "";
                // In grouped modes getid returns the page count of the group, shown in
                // parentheses.
                row.s2 += "(" + getid(pos)+")";
                row.s3 = String.format("%.1f", f);
            }
            row.f = scnt == 0 ? 0 : f / scnt;
            return row;
        }
  
        /**
         * Turns a week-start key into "dd~dd" covering seven days; Calendar rolls over month ends,
         * so a start on the 28th of a 31-day month gives "28~03".
         */
        protected String sweek(String v)
        {
            Date date = toDate(v);
            if (date == null) return "";
            
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.DAY_OF_MONTH, 6);
            SimpleDateFormat fmt = new SimpleDateFormat("dd");
            return v.substring(6, 8) + "~" + fmt.format(calendar.getTime());
        }
    }
    
}
