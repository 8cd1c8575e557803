/*
 * Lets the user pick people and add them as members of the current book m_book. Candidates come
 * from the phone contacts when no "sbook" extra is given, or else from the members of book
 * m_sbook, and each list row holds four strings: name, phone, phone2, memo. Tapping a row toggles
 * its check, and the menu checks or clears all rows. The button inserts every checked row in one
 * transaction with consecutive member numbers, then returns the new numbers and fields as parallel
 * arrays in the result intent. The list, checks and menu state are saved and restored when the
 * activity is recreated.
 */
package kgm.check;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.util.ArrayList;

public class GetMember extends CommonDB {
	myAdap m_adap;
	int m_sbook;
	/**
	 * True while the menu offers "check all" (on_check); false while it offers "clear all"
	 * (off_check).
	 */
	boolean m_allcheck;

	////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.getmember);

		// -1 is the default when no source book is passed, which selects contacts mode.
		m_sbook = getIntent().getIntExtra("sbook", -1);
		if (m_sbook == -1) setTitle(R.string.getm_phone);
		else setTitle(String.format(s(R.string.getm_books), mdb.get_data("select name from book where book=" + m_sbook)));

		m_adap = new myAdap();

		list().setAdapter(m_adap);

		// A null bundle means a fresh start, so the source is queried; otherwise the rows are
		// restored from saved state and no query runs.
		if (bundle == null) {
			if (m_sbook == -1) {
				try {
					// fill the list from the phone contacts
					Cursor c = managedQuery(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {
							ContactsContract.Data.DISPLAY_NAME,			// 0
							ContactsContract.CommonDataKinds.Phone.NUMBER,	// 1
							}, null, null, ContactsContract.Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

					// Contacts supply only a name and one number, so phone2 and memo are left
					// empty.
					while (c.moveToNext()) {
						m_adap.add(new String[] {
								get_name(c.getString(0)),
								get_number(c.getString(1)),
								"",
								"",
						});
					}

					c.close();
				} catch (Exception e) { msgbox(e.toString()); }
			} else {
				// get_datas returns one flat array with four values per member; row i starts at
				// i*4, so 8 values give 2 rows.
				String[] ss = mdb.get_datas("select name, phone, phone2, memo from member where book=" + m_sbook + " order by name asc");
				for (int i = 0; i < ss.length / 4; ++i) {
					m_adap.add(ss, i * 4, 4);
				}
			}

			m_adap.notifyDataSetChanged();

			m_allcheck = true;
		} else {
			m_adap.ins(bundle, "list");
			m_adap.notifyDataSetChanged();
			list().onRestoreInstanceState(bundle.getParcelable("listState"));

			m_allcheck = bundle.getBoolean("m_allcheck");
		}

		prt_cnt();

		// event
		// OnItemClickListener : 개체를 click 했을 때
		list().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Toggles the tapped row's check and refreshes the list and the count text.
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				m_adap.setchk(pos, !m_adap.getchk(pos));

				m_adap.notifyDataSetChanged();

				prt_cnt();
			}
		});

		btn_click(R.id.btn, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				insert_member();
			}
		});
	}

	////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);
		m_adap.outs(b, "list");
		b.putParcelable("listState", list().onSaveInstanceState());

		b.putBoolean("m_allcheck", m_allcheck);
	}

	////////////////////////////////////////////////////////////////////////////////
	private void prt_cnt() {
		// Shows the number of checked rows next to the total number of rows.
		set_txt(R.id.text, String.format(s(R.string.getm_cnt), m_adap.getChkCnt(), m_adap.getCount()));
	}

	////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.get_member, menu);

		return true;
	}

	////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shows exactly one of the two menu items, chosen by m_allcheck.
		menu.findItem(R.id.on_check).setVisible(m_allcheck);
		menu.findItem(R.id.off_check).setVisible(!m_allcheck);

		return true;
	}

	////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.on_check || id == R.id.off_check) {
			// Picking on_check sets m_allcheck to false and checks every row, so the menu then
			// offers off_check; picking off_check does the reverse.
			m_allcheck = id == R.id.off_check;
			invalidateOptionsMenu();

			for (int i = 0; i < m_adap.getCount(); ++i) m_adap.setchk(i, id == R.id.on_check);
			m_adap.notifyDataSetChanged();

			prt_cnt();

			return true;
		} else return false;
	}

	////////////////////////////////////////////////////////////////////////////////
	private void insert_member() {
		// With nothing checked the user gets a message and nothing is written.
		if (m_adap.getChkCnt() == 0) {
			msgbox(R.string.msg_select_member);
			return;
		}

		ArrayList<Integer> ml = new ArrayList<Integer>();
		ArrayList<String> nl = new ArrayList<String>();
		ArrayList<String> pl = new ArrayList<String>();
		ArrayList<String> p2 = new ArrayList<String>();
		ArrayList<String> me = new ArrayList<String>();

		// New numbers start after the highest existing member in m_book, or at 1 when the book has
		// no members.
		int mno = toInt(mdb.get_data("select coalesce(max(member),0)+1 from member where book=" + m_book));

		SQLiteDatabase db = mdb.getWritableDatabase();
		// All inserts share one transaction. On a -1 result the transaction ends without being
		// marked successful, so every row added so far is rolled back; the failing row is then
		// selected and scrolled to, and its name is shown as a duplicate.
		db.beginTransaction();
		for (int i = 0; i < m_adap.getCount(); ++i) {
			if (m_adap.getchk(i)) {
				if (DB.insert_member(db, m_book, mno, m_adap.getc(i, 0), m_adap.getc(i, 1), m_adap.getc(i, 2), m_adap.getc(i, 3)) == -1) {
					db.endTransaction();
					mdb.close();

					m_adap.select(i);

					m_adap.notifyDataSetChanged();
					list_select(i);

					msgbox(String.format(s(R.string.msg_dup_name), m_adap.getc(i, 0)));

					return;
				} else {
					// mno advances only after a successful insert, and any failure stops the loop,
					// so the returned numbers are consecutive.
					ml.add(mno++);
					nl.add(m_adap.getc(i, 0));
					pl.add(m_adap.getc(i, 1));
					p2.add(m_adap.getc(i, 2));
					me.add(m_adap.getc(i, 3));
				}
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();

		mdb.close();

		// returning data
		int[] mm = new int[ml.size()];
		for (int i = 0; i < ml.size(); ++i) mm[i] = ml.get(i);

		Intent intent = new Intent();
		intent.putExtra("members", mm);
		intent.putExtra("names", nl.toArray(new String[nl.size()]));
		intent.putExtra("phones", pl.toArray(new String[pl.size()]));
		intent.putExtra("phones2", p2.toArray(new String[p2.size()]));
		intent.putExtra("memos", me.toArray(new String[me.size()]));

		setResult(RESULT_OK, intent);
		finish();
	}

	////////////////////////////////////////////////////////////////////////////////
	class myAdap extends Adap {
		public myAdap() {
			super();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row view when one is given and inflates a new one only otherwise.
			if (convertView == null) convertView = inflate(R.layout.row_imgtxt4, parent);

			viewSelect(convertView, position);

			ImageView img = (ImageView)convertView.findViewById(R.id.img);
			img.setImageResource(getchk(position) ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);

			// The fields are shown as name, memo, phone, phone2, not in stored column order.
			Common.setTxt(convertView, R.id.txt1, getc(position, 0));
			Common.setTxt(convertView, R.id.txt2, getc(position, 3));
			Common.setTxt(convertView, R.id.txt3, getc(position, 1));
			Common.setTxt(convertView, R.id.txt4, getc(position, 2));

			return convertView;
		}

		///////////////////////////////////////
		public int getChkCnt() {
			int cnt = 0;

			for (int i = 0; i < getCount(); ++i) if (getchk(i)) ++cnt;

			return cnt;
		}
	}
}
