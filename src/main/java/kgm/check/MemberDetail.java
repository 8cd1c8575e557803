/*
 * Shows every page of the current book for one member, given by the "member" and "name" intent
 * extras, with a flag for whether that member has a check on each page. The title shows the
 * checked count, the total and their percentage. On first creation the rows come from one query
 * ordered by day and gubun; after recreation the rows, sort mode and scroll position are read back
 * from the bundle. A menu item switches between two sort modes, and another shares a text report
 * built from the adapter.
 */
package kgm.check;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

public class MemberDetail extends CommonDB {
  CheckImgAdapterDay adap;
  /**
   * Current sort mode, 1 or 2; it starts at 1, and adap.sort gets true as its second argument only
   * for mode 1.
   */
  int sort;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.lists);

    int member=getIntent().getIntExtra("member",-1);
    String nm = getIntent().getStringExtra("name");

    adap=new CheckImgAdapterDay(get_Inflater());
    if(savedInstanceState==null){
      sort=1;
      // The subquery yields '1' when any check row exists for this page and member, and coalesce
      // turns "no row" into '', which becomes false below.
      String sql = "select page, days||gubun"
          +", coalesce((select '1' from checks where book="+m_book+" and page=a.page and member="+member+" limit 1),'') "
          +" from page a where book="+m_book+" order by days asc, gubun asc";
      Cursor cur=mdb.getReadableDatabase().rawQuery(sql,null);
      while(cur.moveToNext()) {
        adap.add(cur.getInt(0), cur.getString(1), cur.getString(2).equals("1"));
      }
      cur.close(); mdb.close();
    } else {
      sort=savedInstanceState.getInt("sort");
      adap.ins(savedInstanceState.getStringArray("adap"));
    }

    ListView list=(ListView) findViewById(R.id.list);
    list.setAdapter(adap);
    if(savedInstanceState!=null) list_select(list,savedInstanceState.getInt("list_pos"));

    int i=adap.get_chk_count();
    // With 3 of 4 pages checked the title reads "3/4 (percent) - name", where percent comes from
    // percent(3, 4).
    setTitle(i+"/"+adap.getCount()+" "+"("+percent(i, adap.getCount())+") - "+nm);
  }

  @Override public void onSaveInstanceState(Bundle savedInstanceState){
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putInt("sort",sort);
    savedInstanceState.putStringArray("adap", adap.outs());
    savedInstanceState.putInt("list_pos", ((ListView) findViewById(R.id.list)).getFirstVisiblePosition());
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.member_detail, menu);
    return true;
  }

  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    // The icon and title show the mode the item switches to, not the current one.
    menu.findItem(R.id.sort).setIcon(sort==1 ? android.R.drawable.ic_menu_sort_by_size : android.R.drawable.ic_menu_sort_alphabetically);
    menu.findItem(R.id.sort).setTitle(sort==1 ? R.string.sort_check : R.string.sort_time);
    return true;
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case R.id.sort:
      // The new mode is read from the item's title: in mode 1 the title is sort_check, so a tap
      // gives 2, and in mode 2 the title is sort_time, so a tap gives 1.
      sort = item.getTitle().equals(s(R.string.sort_time))?1:2;
      adap.sort(sort,sort==1);
      adap.notifyDataSetChanged();
      list_select(0);
      invalidateOptionsMenu();
      break;
    case R.id.share:
      send_report();
      break;
    default: return false;
    }
    return true;
  }

  protected void send_report() {
    StringBuffer sb = new StringBuffer();
    append(sb,getIntent().getStringExtra("name"));
    append(sb,m_booknm);
    // Header line with the percentage, then the checked count and total in parentheses.
    append(sb,String.format("%s(%d/%d)",percent(adap.get_chk_count(),adap.getCount()),adap.get_chk_count(),adap.getCount()));
    append(sb,"");

    adap.get_report(sb);

    send_text(sb.toString());
  }

  class CheckImgAdapterDay extends CheckImgAdapter {
    public CheckImgAdapterDay(LayoutInflater inflater) { super(inflater); }
    /**
     * Each row's subtext is its item string formatted by sDayWeekGb.
     */
    public String get_stxt(int pos) { return sDayWeekGb(getItem(pos)); }
  }
}
