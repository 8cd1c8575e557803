/*
 * Shows the books stored in the book table and lets the user open, add, rename, delete, export and
 * import them. onCreate fills the adapter from the database, or from the saved bundle after
 * recreation. A long click stores the row position in m_pos, and the later edit, delete and export
 * callbacks read that field. Export runs TaskSaveBook, which writes members as the header row and
 * one line per page with its checks. Import runs TaskReadBook, which parses a tsv or csv file,
 * transposes it if the dates run across the first row, and inserts book, members, pages and checks
 * in one transaction.
 */
package kgm.check;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class Book extends CommonDB
{
	/**
	 * Mode codes passed to dlg_txt; ok_txt uses them to tell renaming the long-clicked book apart
	 * from creating a new one.
	 */
	static final int BOOK_EDIT = 4;
	static final int BOOK_NEW  = 3;

	AdapImg m_adap;
	/**
	 * The edit, delete and export paths all read this position after the long-click dialog closes,
	 * so onSaveInstanceState also saves it across recreation.
	 */
	int     m_pos; //book_name:long_click, book_name:rename

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.book );
		m_adap = new AdapImg( get_Inflater() );

		// Only a fresh start queries the database and bumps START_COUNT. A recreated activity
		// restores its rows from the bundle, so the counter is not bumped again, for example on
		// rotation.
		if ( savedInstanceState == null )
		{
			// The stored counter is read with toInt and written back one higher, so "4" becomes
			// "5".
			mdb.set_sysdata( "START_COUNT",	(toInt(mdb.get_sysdata( "START_COUNT" )) + 1) + "" );

			Cursor cursor = mdb.getReadableDatabase().rawQuery( "select book, name from book", null );
			while ( cursor.moveToNext() )
				m_adap.add( cursor.getInt(0), R.drawable.book, cursor.getString(1) );
			cursor.close();
			mdb.close();
		}
		else
		{
			m_pos = savedInstanceState.getInt( "m_pos" );

			// Rebuilds the rows from the string array that m_adap.outs() wrote in
			// onSaveInstanceState.
			m_adap.ins( savedInstanceState.getStringArray( "list" ) );
		}
		list().setAdapter( m_adap );

		//click list
		list().setOnItemClickListener( new AdapterView.OnItemClickListener() {
			public void onItemClick( AdapterView<?> adapter_view, View view, int pos, long id )
			{
				Intent intent = new Intent( Book.this, Page.class );
				Common.put_extra_book( intent, m_adap.getid( pos ), m_adap.getItem( pos ) );
				startActivity( intent );
			}
		});

		//longclick list
		list().setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick( AdapterView<?> adapter_view, View view, int pos, long id )
			{
				// The dialog callbacks below run later and read m_pos rather than pos.
				m_pos = pos;

				new AlertDialog.Builder( Book.this )
					.setTitle( m_adap.getItem( m_pos ) )
					.setIcon( R.drawable.book )
					.setItems(
						new String[]{ s(R.string.edit), s(R.string.del), s(R.string.exports) }
						, new DialogInterface.OnClickListener(){
							public void onClick( DialogInterface dialog, int which )
							{
								if ( which == 0 ) //edit
									dlg_txt( BOOK_EDIT, m_adap.getItem( m_pos ), R.string.msg_edit_name, R.drawable.book );
								else if ( which == 1 ) //del
									book_del();
								else if ( which == 2 )
									dlgFileType();
							}
						}
					).show();
				return true;
			}
		});

		findViewById( R.id.btn ).setOnClickListener( new View.OnClickListener(){
			public void onClick( View arg0 )
			{
				dlg_txt( BOOK_NEW, "", R.string.msg_enter_names, R.drawable.book );
			}
		});
	}

	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		outState.putStringArray( "list", m_adap.outs() );
		outState.putInt( "m_pos", m_pos );
	}

	@Override
	protected void ok_txt( int mode, String strval )
	{
		// ok_txt handles only the BOOK_NEW and BOOK_EDIT modes and ignores any other mode.
		if ( mode == BOOK_NEW  ||  mode == BOOK_EDIT )
		{
			strval = strval.trim();
			if ( empty( strval ) )
			{
				msgbox( R.string.msg_enter_names ); return;
			}

			// The book name is also used as the default export file name in dlgFileType, so these
			// characters are refused.
			if ( is_txt( strval, "\\/:*?\"<>|" ) )
			{
				msgbox( s(R.string.msg_wrong_name) + "\n\\ / : * ? \" < > |" ); return;
			}

			// For a new book, -1 matches no book id, because ids start at 1. For a rename, the
			// book's own id is excluded, so keeping the same name passes the duplicate check.
			int cur_book = mode == BOOK_NEW ?  -1  :  m_adap.getid( m_pos );

			if ( !check_booknm( strval, cur_book ) )
			{
				msgbox( String.format( s(R.string.msg_dup_name), strval) );
				return;
			}

			if ( mode == BOOK_NEW )
			{
				// The next id is the highest id plus one, or 1 when the table is empty. For
				// example, ids 1, 2 and 5 give 6.
				int new_book = toInt(mdb.get_data( "select coalesce(max(book),0)+1 from book" ));

				mdb.sql_exec( "insert into book(book,name) values("+new_book+","+c(strval)+")" );

				m_adap.add( new_book, R.drawable.book, strval );
				m_adap.notifyDataSetChanged();
				list_select( list(), list().getCount()-1 );
			}
			else
			{
				mdb.sql_exec( "update book set name="+c(strval)+" where book="+cur_book );

				// Removing the row and inserting it again at the same position keeps the list
				// order while showing the new name.
				m_adap.remove( m_pos );
				m_adap.insert( m_pos, cur_book, R.drawable.book, strval );
				m_adap.notifyDataSetChanged();
			}
		}
	}
	private boolean check_booknm( String booknm, int book )
	{
		String str = "select count(1) from book where book<>" + book + " and name=" + c(booknm);
		String val = mdb.get_data( str );

		// The name is free only when no other book has it, which means the count comes back as the
		// string "0".
		return val.equals( "0" );
	}

	private void book_del()
	{
		final LinearLayout parent = (LinearLayout) View.inflate( this, R.layout.book_del, null );

		String time = get_time();

		// The confirmation key is made of the characters at indexes 13, 11, 9 and 7 of get_time(),
		// in that order. The user must type it back before the delete runs.
		final String fKey = "" + time.charAt(13) + time.charAt(11) + time.charAt(9) + time.charAt(7);

		setTxt( parent, R.id.msg, String.format( s(R.string.msg_enter_val), fKey ) );

		new AlertDialog.Builder( this )
		.setTitle( R.string.del )
		.setView( parent )
		.setIcon( R.drawable.book )
		.setMessage( String.format( s(R.string.msg_del_book), m_adap.getItem( m_pos ) ) )
		.setPositiveButton( R.string.yes,
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface arg0, int arg1)
				{
					// If the typed text does not match the key, a message is shown and nothing is
					// deleted.
					if ( !equal( fKey, getTxt( parent, R.id.val ) ) )
					{
						msgbox( R.string.msg_not_same ); return;
					}
					new Task_delete_book().execute( 0 );
				}
			}
		)
		.setNegativeButton( R.string.no, null )
		.show();
	}


	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu( menu );
		getMenuInflater().inflate( R.menu.actionbar_book, menu );

		//imports
		menu.add( 0, 3, 0, R.string.imports )
		    .setIcon( android.R.drawable.ic_menu_upload );

		// The help item is visible only when getLanguage() returns "ko".
		menu.findItem( R.id.help ).setVisible( getLanguage().equals( "ko" ) );

		return true;
	}
	
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// 3 is the id given to the imports item in onCreateOptionsMenu.
		if ( item.getItemId() == 3 )
		{
			OpenFile( OPEN_FILE );
			return true;
		}
		if ( item.getItemId() == R.id.help )
		{
			startActivity( new Intent( this, Help.class ) );
			return true;
		}
		return false;
	}
	/**
	 * Deletes the book at m_pos off the UI thread, inside a single transaction, while a
	 * non-cancelable progress dialog keeps the screen on.
	 */
	class Task_delete_book extends AsyncTask<Integer, Integer, Integer>
	{
		private ProgressDialog dlg;

		protected void onPreExecute()
		{
			dlg = new ProgressDialog( Book.this );
			dlg.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
			dlg.setTitle( R.string.del );
			dlg.setCancelable( false );
			dlg.setProgress(0);
			dlg.getWindow().addFlags( android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
			dlg.show();
		}
		protected void onProgressUpdate( Integer... values )
		{
			dlg.setProgress( values[0] );
		}
		protected Integer doInBackground( Integer... params )
		{
			int book = m_adap.getid( m_pos ), cnt, cur, percent = 0, percent_pre = 0;
			Cursor cursor;

			SQLiteDatabase db = mdb.getWritableDatabase();
			db.beginTransaction();

			// Check rows are deleted page by page, and progress is scaled to 0..94. With 50 pages,
			// page 25 gives 25*94/50 = 47. Progress is published only when the percentage changes.
			// With no pages the loop body never runs, so nothing is divided by zero.
			cursor = db.rawQuery( "select page from page where book="+book, null );
			cnt = cursor.getCount();
			cur = 0;
			while ( cursor.moveToNext() )
			{
				db.execSQL( "delete from checks where book="+book+" and page="+cursor.getString(0) );
				cur++;
				percent = cur * 94 / cnt;
				if ( percent != percent_pre )
				{
					publishProgress( percent );
					percent_pre = percent;
				}
			}
			cursor.close();

			// Pages, members and then the book row itself are deleted only after the checks, and
			// progress then reports 95.
			db.execSQL( "delete from page   where book="+book );
			db.execSQL( "delete from member where book="+book );
			db.execSQL( "delete from book   where book="+book );
			publishProgress( 95 );

			// Marking the transaction successful before endTransaction commits every delete
			// together.
			db.setTransactionSuccessful();
			db.endTransaction();
			mdb.close();
			publishProgress( 100 );

			return 0;
		}

		protected void onPostExecute( Integer result )
		{
			dlg.getWindow().clearFlags( android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
			dlg.dismiss();

			// The adapter row is removed only after the background delete has finished.
			m_adap.remove( m_pos );
			m_adap.notifyDataSetChanged();
		}
	}



	static final int SAVE_FILE = 1;
	static final int OPEN_FILE = 2;

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent intent )
	{
		super.onActivityResult( requestCode, resultCode, intent );

		// A cancelled picker leaves resultCode other than RESULT_OK, and the result is ignored.
		if ( resultCode != RESULT_OK ) return;

		if ( requestCode == SAVE_FILE )
		{
			Uri uri = intent.getData();
			// The file type comes from the chosen document's name. tsv uses a tab with
			// R.string.tsv_charset, and csv uses a comma with R.string.csv_charset.
			String filetype = getFileType( getName( uri ) );

			// The arguments are book id, charset and separator, in the order TaskSaveBook reads
			// params[0], params[1] and params[2].
			if ( filetype.equals( "tsv" )  ||  filetype.equals( "csv" ) )
				new TaskSaveBook( uri ).execute(
					m_adap.getid( m_pos ) + "",
					s( filetype.equals( "tsv" )  ?  R.string.tsv_charset : R.string.csv_charset ),
					filetype.equals( "tsv" )  ?  "\t" :  ","
				);
			else
				msgbox( R.string.msg_err_filetype );
		}
		else if ( requestCode == OPEN_FILE )
		{
			Uri uri = intent.getData();
			// Import passes only charset and separator, because the book name and id come from the
			// file name and the database.
			String filetype = getFileType( getName( uri ) );

			if ( filetype.equals( "tsv" )  ||  filetype.equals( "csv" ) )
				new TaskReadBook( uri ).execute(
					s( filetype.equals( "tsv" )  ?  R.string.tsv_charset : R.string.csv_charset ),
					filetype.equals( "tsv" )  ?  "\t" :  ","
				);
			else
				msgbox( R.string.msg_err_filetype );
		}
	}

	//save : need name
	protected void dlgFileType()
	{
		new AlertDialog.Builder( Book.this )
		.setTitle( R.string.exports_filetype )
		.setItems(
			new CharSequence[]{ getText( R.string.tsv )  ,  getText( R.string.csv ) }
			, new DialogInterface.OnClickListener(){
				public void onClick( DialogInterface dialog, int which )
				{
					// The suggested file name is the book name plus ".tsv" for the first choice or
					// ".csv" for the second.
					SaveFile( SAVE_FILE, m_adap.getItem( m_pos ) + ( which == 0 ? ".tsv" : ".csv" ) );
				}
			}
		).setNegativeButton( R.string.cancel, null ).show();
	}

	//extension after the last '.', at most 3 chars, lower case
	public static String getFileType( String path )
	{
		// The scan runs backwards to find the last dot. For "a.TSV", len is 5 and dot is 1, so
		// len-dot = 4, which gives substring(2,5) = "tsv". For "a.xlsx", len-dot = 5 > 4, so the
		// result is cut to "xls". A name with no dot gives "".
		int len = path.length();

		int dot;
		for ( dot = len - 1 ; dot >= 0 ; dot-- )
			if ( path.charAt(dot) == '.' ) break;

		if ( dot == -1 ) return "";

		return path.substring( dot + 1, len - dot > 4 ? dot + 4 : len ).toLowerCase();
	}

	//name between the last '/' and the last '.'
	public static String getFileName( String path )
	{
		// A name without any dot returns "" even if it has text. For "dir/My Book.csv" the result
		// is "My Book". With no slash, slash ends at -1 and the name starts at index 0.
		int dot;
		for ( dot = path.length() - 1 ; dot >= 0 ; dot-- )
			if ( path.charAt(dot) == '.' ) break;

		if ( dot == -1 ) return "";

		int slash;
		for ( slash = dot - 1 ; slash >= 0 ; slash-- )
			if ( path.charAt(slash) == '/' ) break;

		return path.substring( slash + 1, dot );
	}

	/**
	 * Writes one book as a table. The header line holds one member per column, each preceded by
	 * the separator. Each following line holds a page's days, gubun and memo, then one "1" or
	 * empty cell per member. Members are read in name order both times, so the check cells line up
	 * with the header.
	 */
	class TaskSaveBook extends Tasks
	{
		Uri uri;
		public TaskSaveBook( Uri in_uri )
		{
			super( Book.this, R.string.exports );
			uri = in_uri;
		}
		protected Boolean doInBackground( String... params )
		{
			ParcelFileDescriptor pfd = null;
			BufferedWriter file = null;

			try
			{
				int book = toInt( params[0] );
				// params[0] is the book id, params[1] the charset and params[2] the separator,
				// whose first character is used.
				char separator = params[2].charAt(0);

				pfd  = getContentResolver().openFileDescriptor( uri, "w" );
				file =
					new BufferedWriter(
						new OutputStreamWriter(
							new FileOutputStream( pfd.getFileDescriptor() )
							, params[1]
						)
					)
				;

				//member
				String[] member_list = mdb.get_datas( "select name,phone,phone2,memo from member where book="+book+" order by name asc" );
				// get_datas returns a flat array with four values per member, so member i occupies
				// indexes i*4 to i*4+3.
				for ( int i = 0 ; i < member_list.length / 4 ; i++ )
					file.write( separator + quotes( mkstr(member_list,i*4,4), separator ) );
				progress(3);

				//1.page, days, gubun, memo /1.member
				String[] page_list = mdb.get_datas( "select page,days,gubun,memo from page where book="+book+" order by days asc, gubun asc" );
				for ( int i = 0 ; i < page_list.length / 4 ; i++ )
				{
					// Progress runs from 5 up to just under 100. With 10 pages, page 9 reports
					// 9*95/10+5 = 90.
					progress( i * 95 / (page_list.length / 4) + 5 );
					file.newLine();

					//page
					file.write( quotes( mkstr(page_list,i*4+1,3), separator ) );

					//check
					String strSql = "select coalesce(("
						+ "select '1' from checks where book="+book+" and page="+page_list[i*4]+" and member=a.member limit 1"
						+"),'') from member a where book="+book+" order by name asc";
					String[] check_list = mdb.get_datas( strSql );
					for ( int j = 0 ; j < check_list.length ; j++ )
						file.write( separator + check_list[j] );
				}
				// Closing here flushes the last of the file, so a failed write ends in err().
				file.close();
			}
			catch ( Exception e )
			{
				return err( e.toString() );
			}
			finally
			{
				// After a normal close this second close is redundant, and its exceptions, like
				// those from pfd.close, are swallowed.
				try { if ( file != null ) file.close(); } catch ( Exception e ) {}
				try { if ( pfd  != null ) pfd.close(); }  catch ( Exception e ) {}
			}
			return true;
		}
		public String mkstr( String[] ary, int start, int len )
		{
			// Copies len entries starting at start into their own array before handing them to
			// Common.mkstr.
			String[] tmp = new String[len];
			System.arraycopy( ary, start, tmp, 0, len );
			return Common.mkstr( tmp );
		}
		public String quotes( String str, char separator )
		{
			// A field is quoted only if it holds a double quote, a newline or the separator. Inner
			// quotes are then doubled, so a"b becomes "a""b".
			int len = str.length();

			int i;
			for ( i = 0 ; i < len ; i++ )
				if ( str.charAt(i) == '"'  ||  str.charAt(i) == '\n'  ||  str.charAt(i) == separator ) break;

			if ( i == len ) return str;

			return '"' + str.replace( "\"", "\"\"" ) + '"';
		}
		protected void onPostExecute( Boolean result )
		{
			super.onPostExecute( result );
			if ( !result ) return;
		}
	}



	/**
	 * Imports a file as a new book named after the file. The task rejects a name already in use,
	 * parses the file, transposes it if needed, and inserts the data, then shows the new row only
	 * on success.
	 */
	class TaskReadBook extends Tasks
	{
		Uri uri;
		String booknm;
		int book;
		public TaskReadBook( Uri in_uri )
		{
			super( Book.this, R.string.imports );
			uri = in_uri;
		}
		protected Boolean doInBackground( String... params )
		{
			booknm = getFileName( getName( uri ) );

			String bn_cnt = mdb.get_data( "select count(1) from book where name="+c(booknm) );
			if ( !bn_cnt.equals( "0" ) )
				return err( String.format( s(R.string.msg_err_booknm), booknm ) );

			// The id is taken before parsing. insertDB and onPostExecute both use this same value.
			book = toInt( mdb.get_data( "select coalesce(max(book),0)+1 from book" ) );
			progress(2);

			String[][] datas = parsing( params[0], params[1].charAt(0) );
			if ( datas == null )
				return err( R.string.msg_err_readfile );
			progress(17);

			// When dates run across the first row rather than down the first column, rows and
			// columns are swapped so pages become rows.
			if ( !isOrder( datas ) ) datas = putOrder( datas );
			progress(20);

			String res = insertDB( datas );
			if ( !res.equals( "" ) )
				return err( res );

			return true;
		}
		protected void onPostExecute( Boolean result )
		{
			super.onPostExecute( result );
			if ( !result ) return;

			// Runs only after a successful import, so a failed insert adds no row.
			m_adap.add( book, R.drawable.book, booknm );
			m_adap.notifyDataSetChanged();
			list_select( list().getCount()-1 );
		}
		/**
		 * A one-character state machine. dbl_quotes means the reader is inside a quoted field, and
		 * with_quotes means a quote was just seen inside it. Tracing "a""b", the first quote opens
		 * the field, the next pair appends a single quote, and the closing quote sets with_quotes.
		 * The following separator then resets both flags and ends the field as a"b. Carriage
		 * returns are dropped everywhere. Any exception leads to a null return.
		 */
		protected String[][] parsing( String charset, char separator )
		{
			ParcelFileDescriptor pfd = null;
			BufferedReader file = null;
			try
			{
				pfd  = getContentResolver().openFileDescriptor( uri, "r" );
				file = new BufferedReader( new InputStreamReader( new FileInputStream ( pfd.getFileDescriptor() ), charset ) );

				boolean dbl_quotes  = false
					  , with_quotes = false;
				final char d_quotes = '"'
				   	, cr            = '\r'
				   	, lf            = '\n';

				ArrayList<String  > child  = new ArrayList<String  >();
				ArrayList<String[]> parent = new ArrayList<String[]>();

				char[] buffer = new char[1];
				StringBuffer  f_str  = new StringBuffer();

				// Each read fills the one-character buffer, so the loop handles the input one
				// character at a time.
				while ( file.read( buffer ) > 0 )
				{
					//skip cr
					if ( buffer[0] == cr )
						continue;

					//quotes check : d_quotes, separator, lf
					if ( buffer[0] == d_quotes )
					{
						if ( !dbl_quotes )
							dbl_quotes = true;
						else
						{
							if ( with_quotes )
								f_str.append( d_quotes );
							with_quotes = !with_quotes;
						}
						continue;
					}
					else if ( dbl_quotes  &&  with_quotes )
					{
						dbl_quotes  = false;
						with_quotes = false;
					}

					//1 field
					if ( dbl_quotes )
						f_str.append( buffer[0] );

					else //no quotes
					{
						if ( buffer[0] == separator )
						{
							child.add( f_str.toString() );
							f_str.setLength(0);
						}
						else if ( buffer[0] == lf )
						{
							child.add( f_str.toString() );
							f_str.setLength(0);

							//1 row
							parent.add( child.toArray( new String[child.size()] ) );
							child.clear();
						}
						else
							f_str.append( buffer[0] );
					}
				}

				//last
				child.add( f_str.toString() );
				parent.add( child.toArray( new String[child.size()] ) );

				//copy to parent_2
				String[][] parent_2 = new String[parent.size()][];
				for ( int i = 0 ; i < parent_2.length ; i++ )
				{
					parent_2[i] = parent.get(i);
				}

				return parent_2;
			}
			catch ( Exception e )
			{
			}
			finally
			{
				try { if ( file != null ) file.close(); } catch ( Exception e ) {}
				try { if ( pfd  != null ) pfd.close(); }  catch ( Exception e ) {}
			}
			return null;
		}
		protected boolean isOrder( String[][] datas )
		{
			// Counts date cells in the first row, excluding column 0, against date cells in the
			// first column, excluding row 0. A tie keeps the layout as it is. A header of member
			// names has no dates, so it counts as ordered.
			if ( datas.length == 0 ) return true;

			//first day
			int col_counter = 0;
			for ( int col = 1 ; col < datas[0].length ; col++ )
				if ( isDate( datas[0][col] ) ) col_counter++;

			//first row
			int row_counter = 0;
			for ( int row = 1 ; row < datas.length ; row++ )
				if ( datas[row].length > 0 && isDate( datas[row][0] ) ) row_counter++;

			return row_counter >= col_counter;
		}

		protected boolean isDate( String data )
		{
			String[] days = new String[2];
			get_days( days, data );
			if ( days[0].equals( "" ) ) return false;
			return true;
		}
		/**
		 * Transposes using the first row's width. Shorter rows are padded with "", and cells
		 * beyond that width are dropped, so a 2x3 table becomes 3x2.
		 */
		protected String[][] putOrder( String[][] datas )
		{
			if ( datas.length == 0 ) return datas;
			String[][] new_datas = new String[datas[0].length][];

			for ( int col = 0 ; col < datas[0].length ; col++ )
			{
				new_datas[col] = new String[datas.length];
				for ( int row = 0 ; row < datas.length ; row++ )
				{
					//col : loop counter, datas[row].length > col : skip null row
					new_datas[col][row] = datas[row].length > col ? datas[row][col] : "";
				}
			}
			return new_datas;
		}
		/**
		 * Returns "" on success or an error message. endTransaction in the finally block commits
		 * only if setTransactionSuccessful was reached, so an early "db error!" return also rolls
		 * back the book row.
		 */
		protected String insertDB( String[][] datas )
		{
			SQLiteDatabase db = null;
			try
			{
				db = mdb.getWritableDatabase();
				db.beginTransaction();

				//book
				if ( DB.insert_book( db, book, booknm ) == -1 )
					return "db error!";

				// Even an empty file leaves the new book committed with no members or pages.
				if ( datas.length == 0 )
				{
					db.setTransactionSuccessful();
					return "";
				}

				// member (first row)
				for ( int col = 1 ; col < datas[0].length ; col++ )
				{
					String[] member_info = Common.splits( datas[0][col], '/' );
					Common.trim( member_info );
					if ( empty( strim( member_info[0] ) ) )
						datas[0][col] = ""; //disable
					else if (   DB.insert_member( db, book, col
							, strim( member_info[0] )
							, member_info.length > 1 ?  strim( member_info[1] ) : ""  //phone
							, member_info.length > 2 ?  strim( member_info[2] ) : ""  //phone2
							, member_info.length > 3 ?  member_info[3] : ""  //memo
						) == -1
					)
						datas[0][col] = ""; //disable
				}

				//page
				String[] days = new String[2];
				for ( int row = 1 ; row < datas.length ; row++ )
				{
					// Progress runs from 20 up to just under 100 across the page rows.
					progress( row * 80 / datas.length + 20 );
					int datas_row_len = datas[row].length;
					if ( datas_row_len == 0 ) continue;
					get_days( days, datas[row][0] );
					if ( days[0].equals( "" ) ) continue;  //skip
					// The row index becomes the page id. The first 8 characters of days[0] are the
					// date, the rest are the hour digits or gubun, and days[1] is the memo.
					if ( DB.insert_page( db, book, row, days[0].substring( 0, 8 ), days[0].substring( 8 ), days[1] )
						== -1
					) continue;

					//check
					for ( int col = 1 ; col < datas_row_len  &&  col < datas[0].length ; col++ )
					{
						if ( datas[0][col].equals( "" ) ) continue;  //disable

						String data = datas[row][col].trim();
						// Empty, "0", "x" and "X" mean unchecked. Any other value inserts a check.
						if ( data.equals( "" )  ||  data.equals("0") || data.equals("x")  ||  data.equals("X") ) continue;

						if (   DB.insert_checks( db, book, row, col ) == -1 )
							return "db error!";
					}
				}

				db.setTransactionSuccessful();
			}
			catch ( Exception e )
			{
				return e.toString();
			}
			finally
			{
				if ( db != null )
				{
					db.endTransaction();
					mdb.close();
				}
			}
			return "";
		}

		/**
		 * Parses a cell of the form date/gubun/memo. Without a gubun, days[0] is the 8 to 10 date
		 * digits. With one, the hour digits are replaced by the first 8 digits plus the gubun. An
		 * invalid date leaves both entries "".
		 */
		private void get_days( String[] days, String data )
		{
			days[1] = days[0] = "";

			//yyyymmddhh/gubun/memo
			String[] info = Common.splits( data, '/' );
			days[0] = get_days(info[0]);
			if ( days[0].equals("") ) return;

			if ( info.length == 1 ) return;

			//gubun
			days[0] = days[0].substring(0,8) + strim( info[1] );
			if ( info.length == 2 ) return;

			//memo
			days[1] = info[2].trim();
		}
		/**
		 * Keeps only digits and needs at least 8. Anything over 10 is cut to 10, and 9 digits get
		 * a 0 before the hour digit, so dddddddd5 becomes dddddddd05.
		 */
		private String get_days( String data )
		{
			//keep digits only
			StringBuffer stb = new StringBuffer();
			for ( int i = 0 ; i < data.length() ; i++ )
				if ( Character.isDigit( data.charAt(i) ) ) stb.append( data.charAt(i) );
			data = stb.toString();

			//datelen
			if ( data.length() < 8 ) return "";

			//dddd hh : limit to 10 char
			if ( 10 < data.length() )
				data = data.substring( 0, 10 );

			//ddddd h -> ddddd0h : +0 insert at position of 9
			if ( data.length() == 9 )
				data = data.substring( 0, 8 ) + "0" + data.substring( 8 );

			//validate date
			SimpleDateFormat fmt = new SimpleDateFormat( "yyyyMMddHH" );
			// Strict parsing rejects values such as month 13 or hour 24 instead of rolling them
			// over.
			fmt.setLenient( false );
			try
			{
				// An 8-digit date is checked with hour 00 appended, but it is returned as the
				// original 8 digits.
				fmt.parse( data + ( data.length() == 8 ? "00" : "" ) ); //yyyymmdd -> yyyymmdd00
			}
			catch ( Exception e )
			{
				return "";
			}

			return data;
		}
	}
}
