/*
 * Robolectric tests for the member screen of the sample book: adding, renaming and deleting
 * members, calling and texting them, importing from phone contacts or another book, and sharing
 * the list. Each test acts through the Screens helpers as a user would, then checks the count
 * label, adapter rows and SQL results. Contacts answers contact queries with fixed rows once a
 * test registers it under the contacts authority.
 */
package kgm.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MemberTest extends Screens
{
    /** The phone's contacts: a name and a number each. */
    public static class Contacts extends ContentProvider
    {
        /**
         * Flat name, number pairs read two at a time by query, so the length must stay even; the
         * slash and the plus and spaces let the import test check what the list keeps.
         */
        static String[] rows = { "Ann", "010-1234", "Bob", "010-9", "Cy/d", "+82 10 5" };

        public boolean onCreate() { return true; }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            // Columns come from the caller's projection but each row holds exactly two values, so
            // a projection of any other length makes MatrixCursor.addRow throw; selection, args
            // and order are ignored.
            MatrixCursor c = new MatrixCursor(projection);
            for (int i = 0; i < rows.length; i += 2) c.addRow(new Object[] { rows[i], rows[i + 1] });
            return c;
        }

        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Fills the name and phone fields of the latest alert dialog and presses OK, so it must follow
     * the click that opened that dialog; idling runs whatever the click posted.
     */
    static void fill(String name, String phone)
    {
        View v = shadowOf(dialog()).getView();
        ((TextView) v.findViewById(R.id.name)).setText(name);
        ((TextView) v.findViewById(R.id.phone)).setText(phone);
        v.findViewById(R.id.ok).performClick();
        idle();
    }

    @Test
    public void addEditAndDeleteMembers()
    {
        Member member = openBook(Member.class);
        assertEquals("6", member.getTxt(R.id.text));

        // Blank, slash-containing and duplicate names are each refused; message() reads only the
        // latest dialog, so just the last error is asserted.
        for (String bad : new String[] { " ", "a/b", "Bob" })
        {
            member.findViewById(R.id.btn).performClick();
            fill(bad, "");
        }
        assertEquals("Bob is already taken.", message());
        member.findViewById(R.id.btn).performClick();
        fill("Cat", "0107");
        assertEquals("7", member.getTxt(R.id.text));
        assertEquals("Cat", member.m_adap.getc(3, 1));
        assertTrue(member.m_adap.getchk(3));
        assertEquals("7", sql("select member from member where name='Cat' and phone='0107'"));

        // Item 0 of the long-click menu edits; renaming row 0, member 1, to Zoe moves it to the
        // last of seven rows, so Cat shifts from row 3 to row 2.
        longClick(member.list(), 0);
        choose(0);
        fill("Zoe", "");
        assertEquals("Zoe", member.m_adap.getc(6, 1));
        assertEquals("Zoe", sql("select name from member where member=1"));

        longClick(member.list(), 2);
        choose(1);
        assertEquals("Delete Cat?", message());
        longClick(member.list(), 0);
        choose(1);
        // Cat's confirmation was left unanswered, so Cat stays; Bob, now on row 0, has checks, and
        // confirming removes him and his check rows, taking the count from 7 back to 6.
        assertEquals(String.format(member.s(R.string.msg_use_mdel), "Bob"), message());
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals("6", member.getTxt(R.id.text));
        assertEquals("0", sql("select count(1) from checks where member=2"));
        assertEquals("", sql("select name from member where member=2"));
    }

    @Test
    public void callOrSmsOneMemberOrAll()
    {
        // Gives members 1 and 2 phones 0101 and 0102, and member 1 alone a second phone 0201,
        // before the screen opens.
        new DB(RuntimeEnvironment.getApplication()).sql_exec("update member set phone='010'||member, phone2=case when member=1 then '0201' end where member<3");
        Member member = openBook(Member.class);

        longClick(member.list(), 0);
        // Item 2 dials the first phone and item 5 texts the second; the test expects row 2's
        // member to have no phone, so item 3 reports it.
        choose(2);
        assertEquals("tel:0101", shadowOf(member).getNextStartedActivity().getDataString());
        longClick(member.list(), 0);
        choose(5);
        assertEquals("smsto:0201", shadowOf(member).getNextStartedActivity().getDataString());
        longClick(member.list(), 2);
        choose(3);
        assertEquals("No phone number.", message());

        select(member, R.id.sms);
        // The sms item texts the first phones that exist in one smsto: URI, joined by semicolons.
        assertEquals("smsto:0101;0102", shadowOf(member).getNextStartedActivity().getDataString());
        new DB(RuntimeEnvironment.getApplication()).sql_exec("update member set phone2=null");
        member = openBook(Member.class);
        select(member, R.id.sms2);
        assertEquals("No phone2 number.", message());
    }

    @Test
    public void importFromContactsRollsBackOnADuplicate()
    {
        // Routes the screen's contact queries to the three rows of Contacts.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Member member = openBook(Member.class);
        select(member, R.id.imports);
        Intent request = shadowOf(member).getNextStartedActivityForResult().intent;
        GetMember get = open(GetMember.class, request);
        assertEquals(3, get.m_adap.getCount());
        // From Cy/d and +82 10 5 the list keeps the name without its slash and only the number's
        // digits.
        assertEquals("Cyd", get.m_adap.getc(2, 0));
        assertEquals("82105", get.m_adap.getc(2, 1));

        get.findViewById(R.id.btn).performClick();
        assertEquals(get.s(R.string.msg_select_member), message());
        select(get, R.id.on_check);
        assertEquals("3/3", get.getTxt(R.id.text));
        assertFalse(menu(get).findItem(R.id.on_check).isVisible());
        get.findViewById(R.id.btn).performClick();
        // Bob already exists, so the import stops on row 1, which becomes m_select, and the count
        // staying at 6 shows Ann was not kept either.
        assertEquals("Bob is already taken.", message());
        assertEquals(1, get.m_adap.m_select);
        assertEquals("6", sql("select count(1) from member"));

        select(get, R.id.off_check);
        click(get.list(), 0);
        click(get.list(), 2);
        assertEquals("2/3", get.getTxt(R.id.text));
        get.findViewById(R.id.btn).performClick();
        assertTrue(get.isFinishing());
        assertEquals("7,8", sql("select group_concat(member) from member where name in ('Ann','Cyd')"));

        // Hands GetMember's result back as the framework would; Ann lands on row 1, marked, with
        // column 2 holding her number without its dash.
        shadowOf(member).receiveResult(request, Activity.RESULT_OK, shadowOf(get).getResultIntent());
        assertEquals("8", member.getTxt(R.id.text));
        assertEquals("Ann", member.m_adap.getc(1, 1));
        assertTrue(member.m_adap.getchk(1));
        assertEquals("0101234", member.m_adap.getc(1, 2));
    }

    @Test
    public void importFromAnotherBook()
    {
        Member member = openBook(Member.class);
        select(member, R.id.imports2);
        // With only book 1 present there is no other book to import from.
        assertEquals(member.s(R.string.msg_no_book), message());

        new DB(RuntimeEnvironment.getApplication()).sql_exec("insert into book(book,name) values(2,'Club')");
        Intent it = new Intent();
        Common.put_extra_book(it, 2, "Club");
        member = open(Member.class, it);
        select(member, R.id.imports2);
        // Item 0 of the book list picks the sample book, whose six members are all copied into
        // book 2.
        choose(0);
        Intent request = shadowOf(member).getNextStartedActivityForResult().intent;
        GetMember get = open(GetMember.class, request);
        assertEquals("Members of Sample book", get.getTitle().toString());
        select(get, R.id.on_check);
        get.findViewById(R.id.btn).performClick();
        shadowOf(member).receiveResult(request, Activity.RESULT_OK, shadowOf(get).getResultIntent());
        assertEquals("6", member.getTxt(R.id.text));
        assertEquals("6", sql("select count(1) from member where book=2"));
    }

    @Test
    public void shareSendsTheMemberList()
    {
        Member member = openBook(Member.class);
        select(member, R.id.share);
        // The shared text starts with the book name, a blank line, then numbered rows.
        assertTrue(shared(member).startsWith("Sample book\n\n 1. Alice///\n 2. Bob///\n"));
    }
}
