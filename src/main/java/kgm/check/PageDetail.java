/*
 * Shows every member of the current book with a mark for whether they have a check on one page,
 * and lets the list be re-sorted and shared as text. onCreate fills the adapter either from the
 * database or from the saved bundle, and onSaveInstanceState writes back the same three keys it
 * reads. The sort field links the menu callbacks: onOptionsItemSelected changes it and
 * onPrepareOptionsMenu derives the menu icon and title from it. send_report reuses the adapter's
 * counts and report text.
 */
package kgm.check;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

public class PageDetail extends CommonDB
{
    /**
     * Either 1 or 2, the order passed to adap.sort; a fresh screen uses 1, matching the name order
     * the query returns.
     */
    int sort;
    CheckImgAdapter adap;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lists);
        int page = getIntent().getIntExtra("page", -1);
        ListView lv = (ListView) findViewById(R.id.list);
        adap = new CheckImgAdapter(get_Inflater());
        if (savedInstanceState == null)
        {
            sort = 1;
            // The correlated subquery yields '1' when at least one checks row exists for this
            // member on this page, and coalesce turns no match into '', so the third column is
            // never null and equals("1") gives the checked flag.
            String sql = "select member, name,        coalesce((select '1' "
                    + "from checks where book=" + m_book + " "
                    + "and page=" + page + " "
                    + "and member=a.member limit 1),'')  "
                    + "from member a where book=" + m_book + " "
                    + "order by name asc";
            SQLiteDatabase db = mdb.getReadableDatabase();
            Cursor c = db.rawQuery(sql, null);
            while (c.moveToNext())
                adap.add(c.getInt(0), c.getString(1), c.getString(2).equals("1"));
            c.close();
            mdb.close();
        } else
        {
            sort = savedInstanceState.getInt("sort");
            adap.ins(savedInstanceState.getStringArray("adap"));
        }
        lv.setAdapter(adap);
        if (savedInstanceState != null)
            list_select(lv, savedInstanceState.getInt("list_pos"));
        // The title reads checked/total, its percentage, then the page's days text; for example 3
        // of 12 checked gives 3/12 followed by percent(3, 12).
        int count = adap.get_chk_count();
        setTitle(
                count + "/" + adap.getCount()
                        + " (" + percent(count, adap.getCount()) + ")"
                        + " - " + sDayWeekGb(mdb.get_days(m_book, page))
        );
    }

    @Override
    public void onSaveInstanceState(Bundle ss)
    {
        super.onSaveInstanceState(ss);
        ss.putInt("sort", sort);
        ss.putStringArray("adap", adap.outs());
        ss.putInt("list_pos", ((ListView) findViewById(R.id.list)).getFirstVisiblePosition());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.page_detail, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        menu.findItem(R.id.sort).setIcon(sort == 1 ? android.R.drawable.ic_menu_sort_by_size
                : android.R.drawable.ic_menu_sort_alphabetically);
        menu.findItem(R.id.sort).setTitle(sort == 1 ? R.string.sort_check : R.string.sort_name);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int menuItemId = item.getItemId();
        if (menuItemId == R.id.sort)
        {
            // The item's title names the order it offers, so the name title selects 1 and anything
            // else 2; invalidateOptionsMenu then makes onPrepareOptionsMenu flip the title and
            // icon to offer the other order.
            sort = item.getTitle().equals(s(R.string.sort_name)) ? 1 : 2;
            adap.sort(sort, sort == 1);
            adap.notifyDataSetChanged();
            list_select(0);
            invalidateOptionsMenu();
            return true;
        } else if (menuItemId == R.id.share)
        {
            send_report();
            return true;
        } else
        {
            return false;
        }
    }

    protected void send_report()
    {
        int page = getIntent().getIntExtra("page", -1);
        String days = mdb.get_days(m_book, page);
        StringBuffer sb = new StringBuffer();
        append(sb, sDayWeekGb(days));
        append(sb, m_booknm);
        append(sb, String.format("%s(%d/%d)", percent(adap.get_chk_count(), adap.getCount()), adap.get_chk_count(), adap.getCount()));
        append(sb, "");
        adap.get_report(sb);
        send_text(sb.toString());
    }
}
