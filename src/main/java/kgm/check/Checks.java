/*
 * Edits one attendance page of a book: the members of the book are shown in a multi-choice list
 * with a check per member, alongside a date, a category (gubun) and a memo, and save() writes the
 * result back to the database. m_page == -1 means a new page is being created. The load-time
 * values o_memo, o_days and o_chks act as a baseline: save() writes only what differs from them,
 * and is_edit() uses them to warn before leaving. Both the baseline and the current screen values
 * go into the instance state, so change detection still works after the activity is recreated. The
 * menu can also send SMS to checked or unchecked members and share a text report.
 */
package kgm.check;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

// 체크
public class Checks extends CommonDB {
    /**
     * Request code passed to dlg_txt; ok_txt matches it to know the text dialog returned a memo.
     */
    static final int MEMO        = 1;

    /**
     * Memo as loaded. It is compared with the shown memo in save() and is_edit().
     */
    String    o_memo;
    /**
     * Date as eight digits (year, month, day) followed directly by the gubun text; get_days()
     * builds the same layout, so the two can be compared with equals.
     */
    String    o_days;
    /**
     * Page number being edited, or -1 for a new page; save() replaces -1 with the newly allocated
     * number.
     */
    int       m_page;
    /**
     * Check state per list position as loaded, in member-name order, used as the baseline for
     * inserts and deletes in save().
     */
    boolean[] o_chks;
    ChkList   clist;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checks);

        // A missing "page" extra yields -1, which selects the new-page path everywhere below.
        m_page = getIntent().getIntExtra("page", -1);

        clist = new ChkList (list());

        // Only a fresh start reads the database; a recreated activity rebuilds everything from the
        // bundle instead.
        if (savedInstanceState == null) {
            Cursor cur;
            String sql;

            if (m_page == -1) {
                o_memo  = "";

                Calendar c = new GregorianCalendar();
                // Builds today's date as zero-padded digits. Calendar.MONTH is zero-based, so
                // March (index 2) becomes "03".
                o_days = zntos(c.get(Calendar.YEAR), 4) +
                         zntos(c.get(Calendar.MONTH)+1, 2) +
                         zntos(c.get(Calendar.DAY_OF_MONTH), 2);

                // For a new page the third column is an empty string, so no member starts checked.
                sql =
                    "select member, name, '' from member " +
                    "where book="+m_book+" " +
                    "order by name asc";
            }
            else {
                o_memo = mdb.get_data(
                    "select memo from page where book="+m_book+" and page="+m_page
                ).trim();

                o_days = mdb.get_days(m_book, m_page);

                // The correlated subquery yields '1' when a checks row exists for this member on
                // this page; coalesce turns no row into ''.
                sql = "select member, name, " +
                      "        coalesce((select '1' from checks where book="+m_book+" and page="+m_page+" and member=a.member limit 1),'') " +
                      " from member a where book="+m_book+" order by name asc";
            }
            set_memo(o_memo);

            SQLiteDatabase db = mdb.getReadableDatabase();

            cur = db.rawQuery(sql, null);
            // Sized from the cursor count so that each row index i below has a slot.
            o_chks = new boolean[cur.getCount()];

            for (int i=0; cur.moveToNext(); i++) {
                clist.add(
                    cur.getInt(0),
                    cur.getString(1),
                    cur.getString(2).equals("1")
                );

                o_chks[i] = cur.getString(2).equals("1");
            }
            cur.close();

            mdb.close();
        }
        else {
            // Restores the rows together with their check flags, as serialized by ChkList.outs()
            // in onSaveInstanceState.
            clist.ins(savedInstanceState.getStringArray("clist"));
            o_days  = savedInstanceState.getString ("o_days" );
            o_chks  = savedInstanceState.getBooleanArray("o_chks");
            o_memo  = savedInstanceState.getString ("o_memo" );

            // The shown memo may already differ from o_memo, so it is restored separately.
            set_memo(savedInstanceState.getString ("memo"));
        }
        // Must run after all rows are added, because it builds the adapter and applies the checked
        // flags.
        clist.set_list(this);
        prt_cnt();

        if (m_page == -1) {
            setTitle(s(R.string.news) + " - " + m_booknm);
        }
        else
            setTitle(sDayWeekGb(o_days) + " - " + m_booknm);

        // 메모
        findViewById(R.id.memo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg_txt(MEMO, get_memo(), R.string.memo, -1);
            }
        });

        // 집계
        list().setOnItemClickListener(new AdapterView.OnItemClickListener () {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                // A tap toggles the row's check, so the checked/total counter is refreshed.
                prt_cnt();
            }
        });

        // 날짜
        final Button bday = (Button)findViewById(R.id.day);

        bday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 날짜선택
                String date = ((Button)v.findViewById(R.id.day)).getText().toString();

                // Parsing uses fixed offsets 0-4, 5-7 and 8-10, i.e. the year.month.day text that
                // mk_date writes. DatePicker months are zero-based, hence -1 here and +1 in
                // onDateSet.
                new DatePickerDialog(Checks.this,
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            ((Button) (findViewById(R.id.day))).setText (mk_date(year, monthOfYear + 1, dayOfMonth));
                        }
                    },
                    Integer.parseInt(date.substring(0, 4)),
                    Integer.parseInt(date.substring(5, 7))-1,
                    Integer.parseInt(date.substring(8, 10)))
                 .show();
            }
        });

        btn_click(R.id.gubun,   new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gubun();
            }
        });

        // The first eight characters of o_days are the date; the rest is the gubun.
        if (savedInstanceState == null) {
            bday.setText (sDay(o_days.substring(0, 8)));
            set_gubun (o_days.substring(8));
        }
        else {
            // Restores the scroll position and the day and gubun shown before recreation, not the
            // stored originals.
            list_select(list(), savedInstanceState.getInt ("list_pos"));
            bday.setText(savedInstanceState.getString ("day"));
            set_gubun(savedInstanceState.getString ("gubun"));
        }

        btn_click(R.id.btn,     new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putStringArray("clist"   , clist.outs());
        // Only the first visible row is kept, which is enough to restore the scroll position.
        savedInstanceState.putInt        ("list_pos", ((ListView)(findViewById(R.id.list))).getFirstVisiblePosition());

        savedInstanceState.putString     ("day", ((Button)(findViewById(R.id.day))).getText() .toString());
        savedInstanceState.putString     ("gubun", get_gubun());

        // The baseline is saved too, so edits made before recreation still count as edits
        // afterwards.
        savedInstanceState.putString     ("o_days", o_days);
        savedInstanceState.putBooleanArray("o_chks", o_chks);
        savedInstanceState.putString     ("o_memo", o_memo);

        savedInstanceState.putString     ("memo", ((TextView)(findViewById(R.id.memo))).getText().toString());
    }

    private void set_memo(String txt) {
        setTxt (R.id.memo, txt);
        // The memo row is hidden while the memo is empty.
        setShow(R.id.v_memo, !empty(txt));
    }

    private String get_memo() { return getTxt(R.id.memo);}

    private void set_gubun(String s)  {
        set_txt(R.id.gubun, s);
    }

    private String get_gubun()  {
        return get_txt(R.id.gubun);
    }

    // 날짜
    private String get_days() {
        // Day button text reduced by get_number plus the gubun, giving the same layout as o_days.
        return get_number(get_txt(R.id.day))+get_gubun();
    }

    // 집계
    private void prt_cnt() {
        ((TextView)(findViewById(R.id.text))).setText(clist.get_chkcnt()+"/"+clist.getCount());
    }

    // 저장
    private void save() {
        String n_days = get_days();

        // An existing page whose date and gubun are unchanged needs no page write; a new page
        // always gets one.
        if (m_page != -1 && o_days.equals(n_days)) {
        }
        else {
            // Refuses a date and gubun already used by another page of this book; the current page
            // is excluded by page<>m_page.
            if (mdb.get_data("select count(1) from page " +
                        "where book=" + m_book + " " +
                        "  and page<>" + m_page + " " +
                        "  and days='" + n_days.substring(0, 8) + "' " +
                        "  and gubun=" + c(n_days.substring(8))
                    ).equals("1")
                )
            {
                msgbox(String.format(s(R.string.msg_dup_days), sDayWeekGb(n_days)));
                return;
            }

            String sql;

            if (m_page == -1) {
                // Next page number is max+1, or 0 for a book without pages, since max() is null
                // there and coalesce supplies 0.
                m_page = Integer.parseInt(mdb.get_data("select coalesce(max(page)+1,0) from page where book=" + m_book));

                sql = "insert into page(book,page,days,gubun) values(" +
                        m_book + "," + m_page + ",'" + n_days.substring(0, 8) + "'," + c(n_days.substring(8)) + ")";
            }
            else
                sql = "update page set days='" + n_days.substring(0, 8) + "', " +
                        "gubun=" + c(n_days.substring(8)) + " " +
                        "where book=" + m_book + " and page=" + m_page;

            mdb.sql_exec(sql);
        }

        // Runs after the page row exists, so a new page already has its m_page for this update.
        if (!o_memo.equals(get_memo())) {
            mdb.sql_exec("update page set memo=" + c(get_memo()) + " " +
                         "where book=" + m_book + " and page=" + m_page);
        }

        SQLiteDatabase db = mdb.getWritableDatabase();
        int cnt = 0;

        SparseBooleanArray cbox  = ((ListView)(findViewById(R.id.list))).getCheckedItemPositions();
        StringBuffer       sql   = new StringBuffer();
        StringBuffer       idSql = new StringBuffer();

        // Only changes from the baseline are written: an unchecked former check is queued for
        // deletion, and a new check for insertion.
        for (int i=0; i<clist.getCount(); i++) {
            if (cbox.get(i) != o_chks[i]) {
                if (!cbox.get(i))
                    idSql.append((idSql.length()==0?"":",")+clist.getid(i));
                else {
                    // Inserts are batched as one "insert ... select ... union all select ..." of
                    // at most 100 rows. With 250 new checks, two batches of 100 run here and the
                    // last 50 run after the loop.
                    if (cnt == 100) {
                        db.execSQL(sql.toString());

                        sql.delete(0, sql.length());
                        cnt = 0;
                    }

                    sql.append((cnt == 0 ? "insert into checks(book,page,member) " : "union all ") +
                            "select " + m_book + "," + m_page + "," + clist.getid(i) + " ");
                    cnt++;
                }
            }
        }

        if (cnt != 0) db.execSQL(sql.toString());

        if (idSql.length() > 0)
            db.execSQL("delete from checks " +
                    "where book="+m_book+" and page="+m_page+" and member in ("+idSql.toString()+")");

        // The page number, possibly new, is returned to the caller as the result.
        mdb.close();

        Intent data = new Intent();
        data.putExtra("page", m_page);
        setResult(RESULT_OK, data);
        finish();
    }

    // 날짜 만들기
    private String mk_date(int y, int m, int d) {
        // Produces the year.month.day text that the day button's parser expects.
        return zntos(y, 4) + "." + zntos(m, 2) + "." + zntos(d, 2);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.checks, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.on_check) {
            // The item title shows the next action: when it reads "check all", every row is
            // checked; otherwise every row is unchecked.
            boolean flg = item.getTitle().equals(s(R.string.all_check));

            for (int i=0; i<list().getCount(); i++)
                list().setItemChecked(i, flg);

            prt_cnt();

            // Title and icon flip so the next tap does the opposite.
            item.setTitle(flg ? R.string.all_uncheck : R.string.all_check);
            item.setIcon(flg ? android.R.drawable.checkbox_off_background : android.R.drawable.checkbox_on_background);

            return true;
        }

        if (id ==R.id.memo) {
            dlg_txt (MEMO, get_memo(), R.string.memo, -1);
            return true;
        }

        if (id == R.id.sms) {
            // sw picks whom to text: false for unchecked (absent), true for checked (attended).
            // The phone argument picks the phone (1) or phone2 (2) column.
            send_sms(false, 1);
            return true;
        }

        if (id == R.id.sms2) {
            send_sms(false, 2);
            return true;
        }

        if (id == R.id.sms3) {
            send_sms(true, 2);
            return true;
        }

        if (id == R.id.share) {
            send_report();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // 문자 보내기
    private void send_sms(boolean sw, int phone) {
        SparseBooleanArray cbox  = ((ListView)(findViewById(R.id.list))).getCheckedItemPositions();
        StringBuffer       members = new StringBuffer();

        for (int i=0; i<clist.getCount(); i++) {
            // Collects the ids of members whose check state equals sw.
            if (cbox.get(i) == sw)
                members.append((members.length()==0?"":",")+clist.getid(i));
        }
        if (members.length() == 0) {
            msgbox(R.string.msg_no_one);
            return;
        }

        String sql;

        // Members with a null or empty number in the chosen column are dropped, so fewer numbers
        // than members can come back.
        if (phone == 1)
            sql = "select phone from member " +
                     "where book=" + m_book + " and phone is not null and phone <> '' and " +
                     "      member in (" + members.toString() + ") " +
                     "order by name asc";
        else
            sql = "select phone2 from member " +
                     "where book=" + m_book + " and phone2 is not null and phone2 <> '' and " +
                     "      member in (" + members.toString() + ") " +
                     "order by name asc";

        SQLiteDatabase db = mdb.getReadableDatabase();

        Cursor cur = db.rawQuery(sql, null);
        String[] phones = new String[cur.getCount()];

        int cnt = 0;
        while (cur.moveToNext()) {
            phones[cnt] = cur.getString(0);
            cnt++;
        }
        cur.close();
        mdb.close();

        // No chosen member has a number in that column.
        if (cnt == 0) {
            msgbox(String.format(s(R.string.msg_no_phone), s(phone == 1 ? R.string.phone : R.string.phone2)));
            return;
        }

        // The message names the book, the day with its gubun, and whether the recipients attended
        // or were absent.
        send_sms (phones,
                 String.format(s(R.string.msg_attended_absent),
                     m_booknm, sDayWeekGb(get_days()), s(sw ? R.string.attended : R.string.absent)
                 )
        );
    }

    private boolean is_edit() {
        // 수정 사항 여부 확인
        if (!o_memo.equals(get_memo())) return true;
        // Changing either the date or the gubun counts as an edit, since both are part of
        // get_days().
        if (!o_days.equals (get_days())) return true;

        SparseBooleanArray cbox  = ((ListView)(findViewById(R.id.list))).getCheckedItemPositions();

        for (int i=0; i<o_chks.length; i++) {
            if (o_chks [i] != cbox.get (i)) return true;
        }
        return false;
    }

    // 백키 처리
    @Override
    public void onBackPressed() {
        // Asks before discarding unsaved changes; with no changes, back works normally.
        if (is_edit()) {
            new AlertDialog.Builder(this).setMessage(R.string.msg_exit).
                setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setNegativeButton(R.string.no, null).show();
        }
        else
            super.onBackPressed();
    }

    // 메모
    @Override
    protected void ok_txt(int gb, String txt) {
        if (gb == MEMO) {
            set_memo(txt);
        }
    }

    // 구분
    private void gubun() {
        // Category picker: an empty entry first, then this book's other gubun values by frequency
        // of use, then the preset values from R.array.gubun. A tapped entry is applied at once; a
        // typed value is applied with the button.
        final AlertDialog.Builder dlg    = new AlertDialog.Builder(this);
        final View                v      = getLayoutInflater().inflate(R.layout.gubun, null);
        final AdapImg             adapter= new AdapImg((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        dlg.setTitle(R.string.gubun);
        dlg.setView(v);

        final AlertDialog dialog = dlg.create();
        dialog.show();

        ListView list = (ListView) (v.findViewById(R.id.list));
        int i;
        int pos;

        String[] gubun = getResources().getStringArray(R.array.gubun);

        adapter.add(0, android.R.drawable.radiobutton_off_background, "");

        SQLiteDatabase db = mdb.getReadableDatabase();
        StringBuffer   s   = new StringBuffer();

        // The leading '' keeps empty gubun out of the query, because the empty entry is already
        // added at the top.
        s.append("''");
        for (i=0; i<gubun.length; i++) {
            s.append ("," + c(gubun[i]));
        }

        Cursor cur = db.rawQuery ("select gubun from page where book="+m_book+" and gubun not in ("+s.toString()+") " +
                                  "group by gubun order by count(1) desc",
                                  null);
        while (cur.moveToNext()) {
            adapter.add(0, android.R.drawable.radiobutton_off_background, cur.getString(0));
        }
        cur.close();
        mdb.close();

        for (i=0; i<gubun.length; i++) {
            adapter.add(0, android.R.drawable.radiobutton_off_background, gubun[i]);
        }

        list.setAdapter(adapter);

        for (i=0; i<adapter.getCount(); i++) {
            if (get_gubun().equals(adapter.getItem(i))) {
                // The item's cnt field holds the icon resource, so the current gubun shows a
                // selected radio icon.
                adapter.items.get(i).cnt = android.R.drawable.radiobutton_on_background;
                adapter.notifyDataSetChanged();

                // Scrolls so that up to two rows above the match stay visible. A match at index 5
                // selects 3; index 1 clamps to 0.
                if ((pos = (i-2)) <= 0) pos = 0;

                list_select(list, pos);

                break;
            }
        }

        // i reaches the count only when no entry matched, so an unlisted gubun is put into the
        // text field for editing.
        if (i == adapter.getCount()) {
            ((EditText)(v.findViewById(R.id.gubun))).setText(get_gubun());
        }

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                set_gubun(adapter.getItem(position));
                dialog.dismiss();
            }
        });

        v.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _v) {
                // Typed text is trimmed and rejected when Common.is_txt reports it against "/".
                String gubun = Common.strim(((EditText) (v.findViewById(R.id.gubun))).getText().toString());

                if (Common.is_txt(gubun, "/")) {
                    msgbox(R.string.msg_wrong_txt);
                    return;
                }

                set_gubun(gubun);

                dialog.dismiss();
            }
        });
    }

    // 보고서
    protected void send_report() {
        // Report layout: day with gubun, book name, percentage with checked/total, the memo if
        // any, a blank line, then one line per member.
        StringBuffer txt = new StringBuffer();

        append(txt, sDayWeekGb(get_days()));
        append(txt, m_booknm);
        append(txt, String.format("%s(%d/%d)", percent(clist.get_chkcnt(), clist.getCount()), clist.get_chkcnt(), clist.getCount()));

        if (!empty(get_memo())) {
            append(txt, get_memo());
        }

        append(txt, "");

        clist.get_report(txt);

        send_text(txt.toString());
    }
}
