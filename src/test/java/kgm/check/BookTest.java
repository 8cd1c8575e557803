/*
 * Robolectric tests of the book list screen, each starting from a newly opened Book activity over
 * the seeded sample data. They drive it through clicks, long-click menus and dialogs, then check
 * the list and the database tables with SQL queries. The cases cover adding, renaming and deleting
 * books, export and import through the document picker, the file type and name taken from a picked
 * path, and the Korean-only help page. pick answers the picker request the screen left pending, so
 * it must come after the menu choice that opened it.
 */
package kgm.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class BookTest extends Screens
{
    Book book;

    /**
     * Runs before each test, so every test starts on a newly opened Book screen.
     */
    @Before
    public void start()
    {
        book = open(Book.class, new Intent());
    }

    @Test
    public void firstStartMakesTheSampleBookAndCountsTheStart()
    {
        // On the first start the screen seeds one sample book with 6 members and 9 pages and
        // records a start count of 1.
        assertEquals(1, book.list().getCount());
        assertEquals("Sample book", book.m_adap.getItem(0));
        assertEquals("6", sql("select count(1) from member where book=1"));
        assertEquals("9", sql("select count(1) from page where book=1"));
        assertEquals("1", sql("select val from sysdata where key='START_COUNT'"));
    }

    @Test
    public void newBookRefusesEmptyForbiddenAndTakenNames()
    {
        book.findViewById(R.id.btn).performClick();
        // A name of spaces only counts as empty after trimming.
        type("  ");
        assertEquals(book.s(R.string.msg_enter_names), message());
        // Each of these nine characters is refused; the check uses startsWith because the message
        // continues past the shared text.
        for (String bad : new String[] { "a/b", "a\\b", "a:b", "a*b", "a?b", "a\"b", "a<b", "a>b", "a|b" })
        {
            book.findViewById(R.id.btn).performClick();
            type(bad);
            assertTrue(bad, message().startsWith(book.s(R.string.msg_wrong_name)));
        }
        book.findViewById(R.id.btn).performClick();
        type("Sample book");
        assertEquals("Sample book is already taken.", message());

        book.findViewById(R.id.btn).performClick();
        // The surrounding spaces are trimmed, and the new book takes id 2.
        type(" Club ");
        assertEquals(2, book.list().getCount());
        assertEquals("Club", book.m_adap.getItem(1));
        assertEquals("2", sql("select book from book where name='Club'"));
    }

    @Test
    public void renameKeepsItsOwnNameAndRefusesAnothers()
    {
        book.findViewById(R.id.btn).performClick();
        type("Club");

        longClick(book.list(), 0);
        // Choice 0 of the long-click menu renames; giving a book its own name again is allowed and
        // keeps id 1.
        choose(0);
        type("Sample book");
        assertEquals("1", sql("select book from book where name='Sample book'"));

        longClick(book.list(), 0);
        choose(0);
        type("Club");
        assertEquals("Club is already taken.", message());

        longClick(book.list(), 0);
        choose(0);
        type("Choir");
        assertEquals("Choir", book.m_adap.getItem(0));
        assertEquals("Choir", sql("select name from book where book=1"));
    }

    @Test
    public void deleteNeedsTheShownKeyThenRemovesEverything()
    {
        longClick(book.list(), 0);
        choose(1);
        TextView msg = (TextView) shadowOf(dialog()).getView().findViewById(R.id.msg);
        // The confirmation key is read from characters 5 to 8 of the dialog message, four
        // characters in all.
        String key = msg.getText().toString().substring(5, 9);
        ((EditText) shadowOf(dialog()).getView().findViewById(R.id.val)).setText("wrong");
        press(DialogInterface.BUTTON_POSITIVE);
        // A wrong key is refused and leaves the book in place.
        assertEquals(book.s(R.string.msg_not_same), message());
        assertEquals("1", sql("select count(1) from book"));

        longClick(book.list(), 0);
        choose(1);
        msg = (TextView) shadowOf(dialog()).getView().findViewById(R.id.msg);
        key = msg.getText().toString().substring(5, 9);
        ((EditText) shadowOf(dialog()).getView().findViewById(R.id.val)).setText(key);
        press(DialogInterface.BUTTON_POSITIVE);
        // The delete finishes in the background, after which every row of book, page, member and
        // checks is gone.
        awaitTask();
        assertEquals(0, book.list().getCount());
        for (String table : new String[] { "book", "page", "member", "checks" })
            assertEquals(table, "0", sql("select count(1) from " + table));
    }

    /** Answers the document picker that the screen opened with the given file. */
    static void pick(Activity a, File file)
    {
        // Takes the pending picker request and answers it with the file's Uri as if the user had
        // chosen it, then idle runs the work this posts.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    static File file(String name)
    {
        // The app's cache directory, where the tests may read and write files.
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    }

    @Test
    public void exportWritesMembersAcrossAndOneLinePerPage() throws Exception
    {
        longClick(book.list(), 0);
        choose(2);
        choose(1);
        // Choice 2 of the long-click menu then choice 1 of the next dialog asks for a save named
        // after the book with a .csv extension.
        Intent save = shadowOf(book).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        assertEquals("Sample book.csv", save.getStringExtra(Intent.EXTRA_TITLE));
        File out = file("Sample book.csv");
        pick(book, out);
        awaitTask();

        List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
        // 1 header line of 6 members plus 9 page lines: each member is written as a name followed
        // by three empty '/' fields, and each page as its day with empty gubun and memo, then "1"
        // in each checked member's column.
        assertEquals(10, lines.size());
        assertEquals(",Alice///,Bob///,Carol///,Dave///,Eve///,Frank///", lines.get(0));
        assertEquals("20110809//,1,,1,1,1,1", lines.get(1));
        assertEquals("20120522//,,1,1,,1,", lines.get(9));
    }

    @Test
    public void exportToAnotherTypeIsRefused()
    {
        longClick(book.list(), 0);
        choose(2);
        choose(0);
        pick(book, file("Sample book.txt"));
        // A picked .txt file is refused with msg_err_filetype.
        assertEquals(book.s(R.string.msg_err_filetype), message());
    }

    @Test
    public void importTurnsASheetWithDatesAcrossAndMakesABook() throws Exception
    {
        File in = file("Club.csv");
        // CRLF lines with dates across: the header gives "20240101/AM/first" (day, gubun, memo),
        // 20240102 and a column with no date; "Ann/010-1" gives name and phone, and the quoted
        // "B""ob, Jr" holds a doubled quote and a comma.
        Files.write(in.toPath(), (String.join("\r\n",
                ",20240101/AM/first,20240102,no date",
                "Ann/010-1,1,x,1",
                "\"B\"\"ob, Jr\",0,1,")).getBytes(StandardCharsets.UTF_8));
        // Menu item 3 starts the import.
        assertTrue(select(book, 3));
        pick(book, in);
        awaitTask();

        assertEquals("Club", book.m_adap.getItem(1));
        assertEquals("2", sql("select book from book where name='Club'"));
        assertEquals("Ann|010-1,B\"ob, Jr|", sql("select group_concat(name||'|'||phone) from "
                + "(select name, phone from member where book=2 order by member)"));
        assertEquals("2", sql("select count(1) from page where book=2"));
        assertEquals("AM/first", sql("select gubun||'/'||memo from page where book=2 and days='20240101'"));
        // Only "1" marks a check, so Ann counts on page 1 and Bob on page 2, while "x", "0" and
        // the undated column add nothing.
        assertEquals("1-1,2-2", sql("select group_concat(page||'-'||member) from "
                + "(select page, member from checks where book=2 order by page, member)"));
    }

    @Test
    public void importRefusesAnotherTypeAndATakenName() throws Exception
    {
        select(book, 3);
        // A .xls name is refused with msg_err_filetype.
        pick(book, file("Club.xls"));
        assertEquals(book.s(R.string.msg_err_filetype), message());

        File in = file("Sample book.tsv");
        // A tab-separated file whose name, Sample book, matches an existing book, so the import is
        // refused and no second book is made.
        Files.write(in.toPath(), "\tZed\n20240101\t1".getBytes(StandardCharsets.UTF_8));
        select(book, 3);
        pick(book, in);
        awaitTask();
        assertEquals("A book named Sample book already exists.", message());
        assertEquals("1", sql("select count(1) from book"));
    }

    @Test
    public void fileTypeAndNameComeFromThePickedName()
    {
        // The extension is lower-cased and cut to 3 letters, so "json" gives "jso"; a dot in a
        // directory name does not count, and no dot gives "".
        assertEquals("tsv", Book.getFileType("/x.y/Club.TSV"));
        assertEquals("jso", Book.getFileType("a.json"));
        assertEquals("", Book.getFileType("Club"));
        // The name drops the directory and the extension, and a name without a dot gives "".
        assertEquals("Club", Book.getFileName("/x/Club.csv"));
        assertEquals("", Book.getFileName("Club"));
    }

    @Test
    public void helpIsOfferedOnlyInKorean()
    {
        // Under the default test locale, which is not Korean, the help item is hidden.
        assertFalse(menu(book).findItem(R.id.help).isVisible());
    }

    @Test
    @Config(qualifiers = "ko")
    public void helpOpensTheKoreanPage() throws Exception
    {
        assertTrue(menu(book).findItem(R.id.help).isVisible());
        select(book, R.id.help);
        Help help = follow(book, Help.class);
        assertEquals("file:///android_asset/www/help-ko.html",
                shadowOf((WebView) ((android.view.ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());
        try (java.io.InputStream page = help.getAssets().open("www/help-ko.html"))
        {
            // Checks that the asset exists and is not empty.
            assertTrue(page.read() != -1);
        }
    }
}
