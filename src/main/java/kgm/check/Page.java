/*
 * Lists the current book's pages, each keyed by an 8-character day plus an optional gubun suffix,
 * newest first, with each page's memo and check count. A tap opens Checks for that page, a long
 * press offers deletion, and the button starts a new page only if the book has members. When
 * Checks returns OK, the page is read again, put back at its sorted position and highlighted.
 * Check counts are loaded by the adapter in batches while rows are drawn, and they are blanked
 * after the Member screen returns so they are counted again.
 */
package kgm.check;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

public class Page extends CommonDB {
  /**
   * Request codes that onActivityResult uses to tell the returning screens apart.
   */
  static final int CHECKS_EDIT = 1;
  static final int CHECKS_NEW = 2;
  static final int MEMBER_EDIT = 3;

  AdapTxt3Day adap;
  /**
   * Row index of the last tapped or long-pressed page; page_del and the CHECKS_EDIT result use it,
   * so it is saved in the bundle.
   */
  int spos;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.page);
    setTitle(m_booknm);

    ListView list=(ListView) findViewById(R.id.list);
    adap=new AdapTxt3Day(get_Inflater());
    if(savedInstanceState==null){
      Cursor cur=mdb.getReadableDatabase().rawQuery("select page, days || gubun, memo"
        +" from page where book="+m_book+" order by days desc, gubun desc",null);
      while(cur.moveToNext()) {
        // Only id, key and memo are set here; the count column starts empty and is filled by
        // setcnt.
        adap.add(cur.getInt(0), cur.getString(1), nvl(cur.getString(2)));
      }
      cur.close(); mdb.close();
    } else {
      spos=savedInstanceState.getInt("spos");
      adap.ins(savedInstanceState.getStringArray("list"));
    }
    list.setAdapter(adap); prt_cnt();
    if(savedInstanceState!=null) list_select(list,savedInstanceState.getInt("list_pos"));

    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        spos = position;
        Intent it=get_book_intent(Checks.class);
        it.putExtra("page",adap.getid(position));
        startActivityForResult(it,CHECKS_EDIT);
      }
    });
    list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int pos, long id) {
        spos=pos;
        new AlertDialog.Builder(Page.this)
        .setTitle(sDayWeekGb(adap.getItem(pos)))
        .setItems(new String[]{ s(R.string.del) }, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case 0: page_del(); break;
            }
          }
        }).show();
        return true;
      }
    });
    btn_click(R.id.btn, new View.OnClickListener() {
      @Override public void onClick(View v) {
        // An empty result means the book has no members, so no new page is started.
        if(mdb.get_data("select 1 from member where book="+m_book+" limit 1").equals("")) {
          msgbox(R.string.msg_no_member);
          return;
        }

        startActivityForResult(get_book_intent(Checks.class),CHECKS_NEW);
      }
    });
  }

  @Override public void onSaveInstanceState(Bundle savedInstanceState){
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putStringArray("list", adap.outs());
    savedInstanceState.putInt("spos", spos);
    ListView list=(ListView) findViewById(R.id.list);
    savedInstanceState.putInt("list_pos", list.getFirstVisiblePosition());
  }

  private void prt_cnt() { set_txt(R.id.txt,""+adap.getCount()); }

  private void page_del() {
    new AlertDialog.Builder(this)
    .setTitle(R.string.del)
    .setMessage(String.format(s(R.string.msg_del),sDayWeekGb(adap.getItem(spos))))
    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        mdb.delete_page(m_book,adap.getid(spos));
        adap.remove(spos);
        adap.notifyDataSetChanged();
        prt_cnt();
      }
    }).setNegativeButton(R.string.no,null).show();
  }

  @Override protected void onActivityResult(int req, int res, Intent data) {
    switch(req) {
    case CHECKS_NEW:
    case CHECKS_EDIT:
      if(res!=Activity.RESULT_OK) return;

      adap.nochk();

      int page=data.getIntExtra("page", -1);
      // page 일자, 구분(halfs)을 읽어온다
      String[] pi=mdb.get_page(m_book, page);
      String day=pi[0]+pi[1];
      if(req==CHECKS_EDIT) adap.remove(spos); // 신규인 경우는 remove하면 안됨

      // 읽어온 일자가 리스트의 몇번째에 위치할지 정렬하여 위치를 알아낸다
      int pos=0;
      while(pos<adap.getCount()&&day.compareTo(adap.getItem(pos))<=0) pos++;

      // The loop above skips every row whose key is greater than or equal to day, so the page
      // lands after equal keys and before the first smaller one, which keeps the descending order.
      adap.insert(pos,page,day,pi[2]);
      adap.setchk(pos,true); // 최종수정임을 알려주기 위해
      adap.notifyDataSetChanged();

      // An edited page that kept its old index needs no scrolling.
      if(req==CHECKS_EDIT&&spos==pos) break;
      list_select(R.id.list, pos-1<=0?0:pos-1); // 최종수정항목(체크된 항목) 중에서 위로 한칸위로 옮겨준다

      // Only a new page changes the row count.
      if(req==CHECKS_NEW) {
        prt_cnt();
        break;
      }
      break;

    case MEMBER_EDIT:
      // Blank counts make setcnt count again on the next draw, since deleting members in the
      // Member screen also deletes their checks.
      for(int i=0;i<adap.getCount();i++)
        adap.settxt3(i, "");
      adap.notifyDataSetChanged();
      break;
    }
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.actionbar_page, menu);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case R.id.member:
      startActivityForResult(get_book_intent(Member.class),MEMBER_EDIT);
      break;
    case R.id.graph:
      startActivity(get_book_intent(Graph.class));
      break;
    default: return false;
    }
    return true;
  }

  class AdapTxt3Day extends AdapTxt3 {
    public AdapTxt3Day(LayoutInflater i) { super(i); }

    @Override public View getView(int pos, View v, ViewGroup parent) {
      // Loads counts before drawing, because the row shows them through gettxt3.
      setcnt(pos);

      if(v==null) v=Inflater.inflate(R.layout.row_page,parent,false);
      v.setBackgroundColor(getchk(pos)?v.getResources().getColor(R.color.list_selector):0);

      // The first 8 characters of the key are the day; any rest is the gubun, shown after the
      // weekday only when non-empty.
      set_txt(v,R.id.day,sDay(getItem(pos).substring(0,8)));
      set_txt(v,R.id.gubun,sWeek(getItem(pos).substring(0,8))
          +(Common.empty(getItem(pos).substring(8))?"":" "+getItem(pos).substring(8)));
      set_txt(v,R.id.cnt,gettxt3(pos));
      set_txt(v,R.id.memo,gettxt2(pos));

      return v;
    }
    // 화면에 보이는 주변 항목들의 체크 건수를 한번에 읽어온다
    private void setcnt(int pos) {
      // Nothing to do when this row's count is already loaded.
      if(!items.get(pos).txt3.equals("")) return;

      StringBuffer sql=new StringBuffer();
      // Builds one union-all query with one count per unloaded row from pos-10 to pos+19, clamped
      // to the list; for pos 3 that covers rows 0 to 22.
      for(int i=pos-10;i<pos+20&&i<getCount();i++) {
        if(i<0||!items.get(i).txt3.equals("")) continue;
        sql.append((sql.length()==0?"":" union all ")+"select count(1) from checks where book="+m_book+" and page="+getid(i));
      }
      Cursor cur=mdb.getReadableDatabase().rawQuery(sql.toString(),null);
      // Walks the same window again, skipping rows that already have counts, so each result lands
      // on the row it was queried for; this relies on union all giving rows back in query order.
      int i=(pos-10<0)?0:pos-10;
      while(cur.moveToNext()) {
        while(!items.get(i).txt3.equals("")) i++;
        items.get(i).txt3=cur.getString(0);
        i++;
      }
      cur.close(); mdb.close();
    }
  }
}
