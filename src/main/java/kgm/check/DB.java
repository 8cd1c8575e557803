/*
 * Stores attendance-style data in a SQLite file "check.db": books, members of a book, dated pages
 * of a book, and check rows linking a page to a member, plus a key/value sysdata table. onCreate
 * builds the version 28 schema and seeds one sample book, and onUpgrade brings older files to the
 * same shape step by step. Each instance helper opens the database, does its work and closes the
 * helper before returning. The static helpers take an already open SQLiteDatabase, so a caller can
 * run several of them inside one transaction and close it itself.
 */
package kgm.check;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DB extends SQLiteOpenHelper {
	/**
	 * Kept so onCreate can read the localized sample names from string resources.
	 */
	Context m_ctx;

	////////////////////////////////////////////////////////////////////////////////
	public DB(Context ctx) {
		// Version 28 is compared with the version stored in an existing file; a lower stored
		// version makes the framework call onUpgrade with it as ov.
		super(ctx, "check.db", null, 28);
		m_ctx = ctx;
	}

	////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Builds the full version 28 schema directly, so a new install never runs onUpgrade; any
		// change here must be mirrored by a matching step in onUpgrade.
		db.execSQL("create table book("
				+ "\t\t\t\t\t\tbook\tinteger\t\tnot null,"
				+ "\t\tname\ttext \t\tnot null,"
				+ "\t\tunique(name),"
				+ "\t\t\t\t\t\tprimary key(book))"
				+ "\t\t\t\t");

		db.execSQL("create table member("
				+ "\t\t\t\t\tbook\tinteger\t\tnot null,"
				+ "\t\tmember\tinteger\t\tnot null,"
				+ "\t\tname\ttext\t\tnot null,"
				+ "\t\tphone\ttext,"					// v25
				+ "\t\t\t\t\t\tphone2\ttext,"	// v28
				+ "\t\t\t\t\t\tmemo\ttext,"	// v28
				+ "\t\t\t\t\t\tunique(book, name),"
				+ "\t\t\t\t\tprimary key(book, member))"
				+ "\t\t");

		db.execSQL("create table page("
				+ "\t\t\t\t\t\tbook\tinteger\t\tnot null,"
				+ "\t\tpage\tinteger\t\tnot null,"
				+ "\t\tdays\ttext\t\tnot null,"		// yyyyMMdd
				+ "\t\tgubun\ttext\t\tnot null\tdefault '',"	// v28
				+ "\t\tmemo\ttext\t\t\t\t,"		// v28
				+ "\t\tunique(book, days, gubun)   ,"	// v28
				+ "\t\tprimary key(book, page))"
				+ "\t\t");

		db.execSQL("create table checks("
				+ "\t\t\t\t\tbook\tinteger\t\tnot null,"
				+ "\t\tpage\tinteger\t\tnot null,"
				+ "\t\tmember\tinteger\t\tnot null,"
				+ "\t\tprimary key(book, page, member))");
		// Indexes checks by book and member, serving lookups of one member's checks that the
		// (book, page, member) primary key does not start with.
		db.execSQL("create index checks_idx on checks(book,member)");		// v26

		// sysdata
		db.execSQL("create table sysdata("				// v27
				+ "\t\t\t\t\tkey\t\ttext \t\tnot null,"
				+ "\t\tval\t\ttext,"
				+ "\t\t\t\t\t\tprimary key(key))"
				+ "\t\t\t\t");

		//샘플데이터
		insert_book(db, 1, m_ctx.getString(R.string.sample_book));
		// Sample members are numbered 1 to 6 in book 1 with empty phone, phone2 and memo.
		insert_member(db, 1, 1, m_ctx.getString(R.string.sample_member1), "", "", "");
		insert_member(db, 1, 2, m_ctx.getString(R.string.sample_member2), "", "", "");
		insert_member(db, 1, 3, m_ctx.getString(R.string.sample_member3), "", "", "");
		insert_member(db, 1, 4, m_ctx.getString(R.string.sample_member4), "", "", "");
		insert_member(db, 1, 5, m_ctx.getString(R.string.sample_member5), "", "", "");
		insert_member(db, 1, 6, m_ctx.getString(R.string.sample_member6), "", "", "");

		// gubun is left out, so each sample page takes the column default ''.
		String sql = "insert into page(book,page,days) ";
		sql += "select 1, 1, '20110809' union all ";
		sql += "select 1, 2, '20110810' union all ";
		sql += "select 1, 3, '20110811' union all ";
		sql += "select 1, 4, '20110812' union all ";
		sql += "select 1, 5, '20120518' union all ";
		sql += "select 1, 6, '20120519' union all ";
		sql += "select 1, 7, '20120520' union all ";
		sql += "select 1, 8, '20120521' union all ";
		sql += "select 1, 9, '20120522' ";
		db.execSQL(sql);

		// Every row refers to book 1, pages 1 to 9 and members 1 to 6 inserted above, so the
		// sample checks line up with existing pages and members.
		sql = "insert into checks(book,page,member) ";
		sql += "select 1, 1, 1 union all ";
		sql += "select 1, 1, 3 union all ";
		sql += "select 1, 1, 4 union all ";
		sql += "select 1, 1, 5 union all ";
		sql += "select 1, 1, 6 union all ";

		sql += "select 1, 2, 1 union all ";
		sql += "select 1, 2, 2 union all ";
		sql += "select 1, 2, 3 union all ";
		sql += "select 1, 2, 5 union all ";
		sql += "select 1, 2, 6 union all ";

		sql += "select 1, 3, 2 union all ";
		sql += "select 1, 3, 3 union all ";
		sql += "select 1, 3, 5 union all ";

		sql += "select 1, 4, 1 union all ";
		sql += "select 1, 4, 2 union all ";
		sql += "select 1, 4, 4 union all ";
		sql += "select 1, 4, 5 union all ";

		sql += "select 1, 5, 2 union all ";
		sql += "select 1, 5, 6 union all ";

		sql += "select 1, 6, 1 union all ";
		sql += "select 1, 6, 2 union all ";
		sql += "select 1, 6, 3 union all ";
		sql += "select 1, 6, 4 union all ";
		sql += "select 1, 6, 5 union all ";
		sql += "select 1, 6, 6 union all ";

		sql += "select 1, 7, 2 union all ";
		sql += "select 1, 7, 4 union all ";
		sql += "select 1, 7, 6 union all ";

		sql += "select 1, 8, 1 union all ";
		sql += "select 1, 8, 2 union all ";
		sql += "select 1, 8, 3 union all ";
		sql += "select 1, 8, 5 union all ";
		sql += "select 1, 8, 6 union all ";

		sql += "select 1, 9, 2 union all ";
		sql += "select 1, 9, 3 union all ";
		sql += "select 1, 9, 5 ";
		db.execSQL(sql);
	}

	////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onUpgrade(SQLiteDatabase db, int ov, int nv) {
		// Each guard runs when the stored version is older than the step's version, so a file at
		// version 24 runs all five steps in order and a file at 27 runs only the last.
		if (ov < 25)
			db.execSQL("alter table member add column phone text");
		if (ov < 26)
			db.execSQL("create index checks_idx on checks(book,member)");	// v26
		if (ov < 27)
			db.execSQL("create table sysdata("
					+ "\t\t\t\t\tkey\t\ttext \t\tnot null,"
					+ "\t\tval\t\ttext,"
					+ "\t\t\t\t\t\tprimary key(key))"
					+ "\t\t\t\t");
		if (ov < 28) {
			db.execSQL("alter table member add column phone2\ttext");	// v28
			db.execSQL("alter table member add column memo\ttext");	// v28

			// SQLite cannot add a unique constraint to an existing table, so page is copied to
			// tmp_page, dropped and rebuilt; the copy must come before the drop or the rows are
			// lost.
			db.execSQL("create table tmp_page("									// page
					+ "\t\tbook\tinteger,"
					+ "\t\tpage\tinteger,"
					+ "\t\tdays\ttext)"
					+ "\t\t");
			db.execSQL("insert into tmp_page(book,page,days) select book,page,days from page");
			db.execSQL("drop table page");
			db.execSQL("create table page("
					+ "\t\t\t\t\t\tbook\tinteger\t\tnot null,"
					+ "\t\tpage\tinteger\t\tnot null,"
					+ "\t\tdays\ttext\t\tnot null,"		// yyyyMMdd
					+ "\t\tgubun\ttext\t\tnot null\tdefault '',"	// v28
					+ "\t\tmemo\ttext\t\t\t\t,"		// v28
					+ "\t\tunique(book, days, gubun)   ,"	// v28
					+ "\t\tprimary key(book, page))"
					+ "\t\t");
			// Splits the old days value: the first 8 characters stay in days and the rest goes to
			// gubun; '20110809A' becomes days '20110809', gubun 'A', and '20110809' gives gubun ''
			// because substr past the end is empty.
			db.execSQL("insert into page(book,page,days,gubun) "
					+ "select book, page, substr(days,1,8), substr(days,9) from tmp_page");
			db.execSQL("drop table tmp_page");
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	public String get_data(String sql) {
		// Opens a readable database, runs the query and closes the helper.
		String ret = get_data(sql, getReadableDatabase());

		// close
		close();

		return ret;
	}
	/**
	 * Returns the first column of the first row, or "" when the query yields no row; the result
	 * then goes through Common.nvl.
	 */
	public static String get_data(String sql, SQLiteDatabase db) {
		Cursor c = db.rawQuery(sql, null);
		String ret = c.moveToNext() ? c.getString(0) : "";

		// close
		c.close();

		return Common.nvl(ret);
	}

	////////////////////////////////////////////////////////////////////////////////
	public void sql_exec(String sql) {
		// Runs one statement on a writable database and closes the helper.
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL(sql);

		// close
		close();
	}

	////////////////////////////////////////////////////////////////////////////////
	public String get_sysdata(String key) {
		// Returns the value of one sysdata key through get_data, so a missing key yields "" as
		// well.
		return get_data("select val from sysdata where key=" + Common.c(key) + " limit 1");
	}
	public void set_sysdata(String key, String val) {
		String sql;
		// insert or replace on the primary key column key overwrites an existing value for that
		// key instead of failing.
		sql = "insert or replace into sysdata(key,val) values(";
		sql += Common.c(key) + ",";
		sql += Common.c(Common.nvl(val));
		sql += ")";

		sql_exec(sql);
	}

	////////////////////////////////////////////////////////////////////////////////
	public void delete_page(int book, int page) {
		// Removes the page's checks before the page row; each delete opens and closes the database
		// on its own.
		sql_exec("delete from checks where book=" + book + " and page=" + page);
		sql_exec("delete from page   where book=" + book + " and page=" + page);
	}

	////////////////////////////////////////////////////////////////////////////////
	public String get_days(int book, int page) {
		// Joins days and gubun into one string, e.g. '20110809' and 'A' give '20110809A', the same
		// shape days had before version 28.
		return get_data("select days || gubun from page where book=" + book + " and page=" + page);
	}

	////////////////////////////////////////////////////////////////////////////////
	public String[] get_page(int book, int page) {
		// Yields three strings in the order days, gubun, memo, or an empty array when the page
		// does not exist.
		return get_datas("select days, gubun, memo from page where book=" + book + " and page=" + page);
	}

	////////////////////////////////////////////////////////////////////////////////
	public static String[] get_datas(String sql, SQLiteDatabase db) {
		Cursor c = db.rawQuery(sql, null);
		int cc = c.getColumnCount();

		int i, k;
		String[] ret = new String[c.getCount() * cc];
		k = 0;
		while (c.moveToNext()) {
			for (i = 0; i < cc; ++i, ++k) ret[k] = Common.nvl(c.getString(i));
		}

		// close
		c.close();

		return ret;
	}

	////////////////////////////////////////////////////////////////////////////////
	public String[] get_datas(String sql) {
		// Same as the static form, followed by closing the helper.
		String[] ret = get_datas(sql, getReadableDatabase());

		// close
		close();

		return ret;
	}

	////////////////////////////////////////////////////////////////////////////////
	public static long insert_book(SQLiteDatabase db, int book, String name) {
		ContentValues cv = new ContentValues();
		cv.put("book", book);
		cv.put("name", name);
		return db.insert("book", null, cv);
	}

	////////////////////////////////////////////////////////////////////////////////
	public static long insert_checks(SQLiteDatabase db, int book, int page, int member) {
		ContentValues cv = new ContentValues();
		cv.put("book", book);
		cv.put("page", page);
		cv.put("member", member);
		return db.insert("checks", null, cv);
	}

	////////////////////////////////////////////////////////////////////////////////
	public static long insert_member(SQLiteDatabase db, int book, int member, String name, String phone, String phone2, String memo) {
		ContentValues cv = new ContentValues();
		cv.put("book", book);
		cv.put("member", member);
		cv.put("name", name);
		cv.put("phone", phone);
		cv.put("phone2", phone2);
		cv.put("memo", memo);
		return db.insert("member", null, cv);
	}
	/**
	 * Opens a writable database, inserts and closes; the -1 failure result is passed through
	 * unchanged.
	 */
	public long insert_member(int book, int member, String name, String phone, String phone2, String memo) {
		SQLiteDatabase db = getWritableDatabase();

		long ret = insert_member(db, book, member, name, phone, phone2, memo);

		close();

		return ret;
	}

	////////////////////////////////////////////////////////////////////////////////
	public static boolean update_member(SQLiteDatabase db, int book, int member, String name, String phone, String phone2, String memo) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("phone", phone);
		cv.put("phone2", phone2);
		cv.put("memo", memo);
		try {
			db.update("member", cv, "book=" + book + " and member=" + member, null);
			return true;
		} catch (Exception e) {
		}
		return false;
	}
	public boolean update_member(int book, int member, String name, String phone, String phone2, String memo) {
		SQLiteDatabase db = getWritableDatabase();

		boolean ret = update_member(db, book, member, name, phone, phone2, memo);

		close();

		return ret;
	}

	////////////////////////////////////////////////////////////////////////////////
	public static long insert_page(SQLiteDatabase db, int book, int page, String days, String gubun, String memo) {
		ContentValues cv = new ContentValues();
		cv.put("book", book);
		cv.put("page", page);
		cv.put("days", days);
		cv.put("gubun", gubun);
		cv.put("memo", memo);
		return db.insert("page", null, cv);
	}
}
