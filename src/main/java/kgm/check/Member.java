/*
 * Lists the members of the current book, sorted by name, and lets the user add, edit or delete a
 * member, call or text one or all of them, import members from another book and share the list as
 * text. Each adapter row holds five columns (member id, name, phone, phone2, memo), and every
 * handler reads them by column index through getc. Each change is written to the database first
 * and then applied to the adapter in place, so the list is never reloaded. Changed or imported
 * rows are marked with setchk so getView highlights them, and the rows and scroll position are
 * kept across recreation through the saved-state bundle.
 */
package kgm.check;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;

public class Member extends CommonDB {
  /**
   * Request code for the GetMember import screen; onActivityResult only handles results that carry
   * this code.
   */
  static final int GET_MEMBER=0;

  myAdap m_adap;

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.member);
    setTitle(s(R.string.members) +" - "+m_booknm);

    m_adap = new myAdap();
    list().setAdapter(m_adap);
    if(savedInstanceState==null) {
      // get_datas returns one flat array with five strings per member, so with two members it has
      // 10 entries and the loop adds the slices starting at 0 and 5.
      String[] rows = mdb.get_datas("select member, name, phone, phone2, memo from member where book="+m_book+" order by name asc");
      for(int i=0;i<rows.length/5;i++) m_adap.add(rows, i*5, 5);
      m_adap.notifyDataSetChanged();
    } else {
      // After recreation the rows come from the bundle written by onSaveInstanceState instead of a
      // new query.
      m_adap.ins(savedInstanceState,"list"); m_adap.notifyDataSetChanged();
      // 스크롤위치 복원
      list().onRestoreInstanceState(savedInstanceState.getParcelable("listState"));
    }
    prt_cnt();

    list().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      public boolean onItemLongClick(AdapterView<?> arg0, View arg1,final int pos, long id) {
        String[] items;
        // The second-phone options are offered only when column 3 is non-empty, so choices 4 and 5
        // below can only occur for members that have a second phone.
        if(Common.empty(m_adap.getc(pos,3)))
          items = new String[]{ s(R.string.edit), s(R.string.del), s(R.string.call), s(R.string.messaging) };
        else
          items = new String[]{ s(R.string.edit), s(R.string.del), s(R.string.call), s(R.string.messaging)
              , s(R.string.call2), s(R.string.messaging2) };

        new AlertDialog.Builder(Member.this)
        .setTitle(m_adap.getc(pos,1))
        .setItems(items, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // Choice indexes follow the order of the items array built above.
            switch(which) {
            case 0: dlg_member(pos); break;
            case 1: member_del(pos); break;
            case 2: call_phone(0,pos); break;
            case 3: send_sms(0,pos); break;
            case 4: call_phone(1,pos); break;
            case 5: send_sms(1,pos); break;
            }
          }
        }).show();
        return true;
      }
    });

    findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Position -1 tells dlg_member to create a new member instead of editing a row.
        dlg_member(-1);
      }
    });
  }

  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    m_adap.outs(outState,"list");
    outState.putParcelable("listState", list().onSaveInstanceState());
  }

  private void prt_cnt() { setTxt(R.id.text, ""+m_adap.getCount()); }

  /**
   * pos is the adapter row being edited, or -1 for a new member; the fields are filled after
   * show() because the dialog is created from dlgview, which is inflated here.
   */
  private void dlg_member(final int pos) {
    final View dlgview = getLayoutInflater().inflate(R.layout.member_edit, null);

    final AlertDialog.Builder alert_ex = new AlertDialog.Builder(this);
    alert_ex.setTitle(s(pos==-1?R.string.news:R.string.edit));
    alert_ex.setIcon(R.drawable.member);
    alert_ex.setView(dlgview);

    final AlertDialog dlg = alert_ex.create();
    dlg.show();
    if(pos!=-1) {
log("member="+m_adap.getc(pos,0));
      setTxt(dlgview,R.id.name,m_adap.getc(pos,1));
      setTxt(dlgview,R.id.phone,m_adap.getc(pos,2));
      setTxt(dlgview,R.id.phone2,m_adap.getc(pos,3));
      setTxt(dlgview,R.id.memo,m_adap.getc(pos,4));
    }

    dlgview.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        String nm = strim(getTxt(dlgview,R.id.name));
        String ph1 = getTxt(dlgview,R.id.phone).trim();
        String ph2 = getTxt(dlgview,R.id.phone2).trim();
        String memo = getTxt(dlgview,R.id.memo).trim();

        if(empty(nm)) { msgbox(R.string.msg_enter_name); return; }
        // A name containing "/" is rejected with a message that names the character.
        if(is_txt(nm,"/")) { msgbox(s(R.string.msg_wrong_name)+" /"); return; }

        boolean r;
        int member;
        if(pos==-1) {   // 신규
          // The new id is the highest id in this book plus one, so ids 1, 2 and 5 give 6, and a
          // book with no members gives 0+1 = 1.
          member=toInt(mdb.get_data("select coalesce(max(member),0)+1 from member where book=" + m_book));
          r = -1 != mdb.insert_member(m_book,member,nm,ph1,ph2,memo);
        } else {
          member=toInt(m_adap.getc(pos, 0));
          r = mdb.update_member(m_book,member,nm,ph1,ph2,memo);
        }
        // A failed insert (-1) or update (false) is reported to the user as a duplicate name.
        if(!r) { msgbox(String.format(s(R.string.msg_dup_name),nm)); return; }

        // The old row is removed first so the new position is searched among the other rows only.
        if(pos!=-1) m_adap.remove(pos);
        // Finds the first row whose name sorts after nm by String.compareTo; with rows "Ann",
        // "Cho" and nm "Bob" the loop stops at 1, and if no name is greater the row goes to the
        // end.
        int i;for(i=0;i<m_adap.getCount();i++)
          if(nm.compareTo(m_adap.getc(i,1))<0) break;
        // Clears earlier highlights so that only the saved row stays marked.
        m_adap.nochk();
        m_adap.add(i,new String[]{""+member,nm,ph1,ph2,memo});
        m_adap.setchk(i,true);
        m_adap.notifyDataSetChanged();
        // The list only scrolls when the row moved, and it selects the row above the saved one so
        // the saved row shows with one row of context.
        if(pos!=i) list_select(i-1<=0?0:i-1);
        prt_cnt();
        dlg.dismiss();
      }
    });
    dlgview.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        dlg.dismiss();
      }
    });
  }

  /**
   * i picks the number column: 0 reads phone (column 2), 1 reads phone2 (column 3).
   */
  private void send_sms(int i, int pos) {
    String ph = m_adap.getc(pos,2+i);
    if(empty(ph)) { msgbox(String.format(s(R.string.msg_no_phone),s(i==0?R.string.phone:R.string.phone2))); return; }
    send_sms(new String[]{ph},"");
  }
  private void call_phone(int i, int pos) {
    String ph = m_adap.getc(pos,2+i);
    if(empty(ph)) { msgbox(String.format(s(R.string.msg_no_phone),s(i==0?R.string.phone:R.string.phone2))); return; }
    call_phone(ph);
  }

  private void member_del(final int pos) {
    // Yields "1" when the member has at least one check in this book, which switches the confirm
    // text to the warning variant.
    String m = mdb.get_data("select '1' from checks where book="+m_book+" and member="+m_adap.getc(pos,0)+" limit 1");
    new AlertDialog.Builder(this)
    .setTitle(R.string.del)
    .setMessage(String.format(s(m.equals("1")?R.string.msg_use_mdel:R.string.msg_del),m_adap.getc(pos,1)))
    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // The member's checks are deleted together with the member row, both limited to this book
        // and member id.
        mdb.sql_exec("delete from checks where book="+m_book+" and member="+m_adap.getc(pos,0));
        mdb.sql_exec("delete from member where book="+m_book+" and member="+m_adap.getc(pos,0));
        m_adap.remove(pos);
        m_adap.notifyDataSetChanged();
        prt_cnt();
      }
    }).setNegativeButton(R.string.no,null).show();
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    getMenuInflater().inflate(R.menu.member, menu);
    return true;
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case R.id.imports:
      // Without the "sbook" extra, which get_member_books adds, GetMember is started only with the
      // intent from get_book_intent.
      startActivityForResult(get_book_intent(GetMember.class), GET_MEMBER);
      break;
    case R.id.imports2:
      get_member_books();
      break;

    case R.id.share: send_report(); break;
    case R.id.sms: send_sms(0); break;
    case R.id.sms2: send_sms(1); break;


    default: return false;
    }
    return true;
  }

  /**
   * Collects every non-empty number in the chosen column into one recipient list; if none exists
   * the user gets the no-phone message instead.
   */
  private void send_sms(int i) {
    ArrayList<String> als = new ArrayList<>();
    for(int k=0;k<m_adap.getCount();k++) {
      String ph = m_adap.getc(k,2+i);
      if(empty(ph)) continue;
      als.add(ph);
    }
    if(als.size()==0) {
      msgbox(String.format(s(R.string.msg_no_phone),s(i==0?R.string.phone:R.string.phone2)));
      return;
    }
    send_sms(als.toArray(new String[als.size()]),"");
  }

  private void get_member_books() {
    // Flat pairs of book id and name, leaving out the current book; books and names are filled as
    // parallel arrays so the dialog's index maps straight to a book id.
    final String[] datas=mdb.get_datas("select book, name from book where book<>"+m_book+" order by name asc");
    if(datas.length==0) { msgbox(R.string.msg_no_book); return; }
    final int[] books = new int[datas.length/2];
    final String[] names = new String[datas.length/2];
    for(int i=0;i<datas.length/2;i++) {
      books[i] = toInt(datas[i*2]);
      names[i] = datas[i*2+1];
    }
    new AlertDialog.Builder(this)
    .setTitle(R.string.msg_choice_book)
    .setItems(names, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        Intent it = get_book_intent(GetMember.class);
        it.putExtra("sbook",books[which]);
        startActivityForResult(it, GET_MEMBER);
      }
    })
    .setNegativeButton(R.string.cancel,null).show();
  }

  @Override protected void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    if(res!=Activity.RESULT_OK) return;

    switch(req) {
    case GET_MEMBER:
      // The result carries five parallel arrays, and index k of each describes the same imported
      // member.
      int[] members = data.getIntArrayExtra("members");
      String[] names = data.getStringArrayExtra("names");
      String[] phones = data.getStringArrayExtra("phones");
      String[] phones2 = data.getStringArrayExtra("phones2");
      String[] memos = data.getStringArrayExtra("memos");

      m_adap.nochk();
      // i is the count before adding, so i+k is the index each imported row gets before sorting.
      int i = m_adap.getCount();
      for(int k=0;k<members.length;k++) {
        m_adap.add(new String[]{""+members[k],names[k],phones[k],phones2[k],memos[k]});
        m_adap.setchk(i+k,true);
      }
      // Sorts on column 1 (the name); the scan below reads the marks with getchk after this sort.
      m_adap.sort(1,true);
      m_adap.notifyDataSetChanged();

      // Walks back from the last row to the last marked one; the loop stops at index 1, so when
      // nothing is found i ends at 0.
      for(i=m_adap.getCount()-1;i>0;i--) {
        if(m_adap.getchk(i)) break;
      }
      // Selects the row above the last imported one, clamped to the first row.
      list_select(i-1<=0?0:i-1);

      prt_cnt();
      break;
    }
  }

  protected void send_report() {
    StringBuffer sb = new StringBuffer();
    append(sb,m_booknm);
    append(sb,"");
    for(int i=0;i<m_adap.getCount();i++) {
      // Each line is numbered with the number padded to two characters, so row 3 starts " 3. ",
      // followed by name, phone, phone2 and memo joined by mkstr.
      append(sb,String.format("%2s. ",""+(i+1))+mkstr(new String[]{m_adap.getc(i,1),m_adap.getc(i,2),m_adap.getc(i,3),strim(m_adap.getc(i,4))}));
    }
    send_text(sb.toString());
  }


  /**
   * Shows the name in txt1, the memo in txt2, phone in txt3 and phone2 in txt4; marked rows get
   * the list_selector color and the others a background of 0.
   */
  class myAdap extends Adap {
    public View getView(int pos, View v, ViewGroup parent) {
      if(v==null) v = inflate(R.layout.row_txt4,parent);
      v.setBackgroundColor(getchk(pos)?v.getResources().getColor(R.color.list_selector):0);

      set_txt(v,R.id.txt1,getc(pos,1));
      set_txt(v,R.id.txt2,getc(pos,4));
      set_txt(v,R.id.txt3,getc(pos,2));
      set_txt(v,R.id.txt4,getc(pos,3));

      return v;
    }
  }
}
