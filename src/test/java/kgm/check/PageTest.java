/*
 * Robolectric tests for the screen listing a book's pages: newest-first order with check counts,
 * deleting a page with its checks, refusing a new page in a book without members, and opening an
 * existing or new page in Checks, whose saved result joins the list.
 */
package kgm.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class PageTest extends Screens
{
    /**
     * Reads a TextView inside a row view, for the day and count labels.
     */
    static String text(View v, int id)
    {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void pagesShowNewestFirstWithCountsAndDeleteTakesTheirChecks()
    {
        Page page = openBook(Page.class);
        assertEquals("9", page.getTxt(R.id.txt));
        // Items are yyyymmdd strings while rows show the day dotted; row 0 is the newest page with
        // 3 checks, row 8 the oldest.
        View row = page.adap.getView(0, null, page.list());
        assertEquals("2012.05.22", text(row, R.id.day));
        assertEquals("3", text(row, R.id.cnt));
        assertEquals("20110809", page.adap.getItem(8));

        longClick(page.list(), 0);
        // Item 0 deletes after confirmation; the newest page is page 9, and both its page row and
        // its checks go.
        choose(0);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("8", page.getTxt(R.id.txt));
        assertEquals("20120521", page.adap.getItem(0));
        assertEquals("0", sql("select count(1) from page where page=9"));
        assertEquals("0", sql("select count(1) from checks where page=9"));
    }

    @Test
    public void newPageNeedsMembers()
    {
        new DB(RuntimeEnvironment.getApplication()).sql_exec("insert into book(book,name) values(2,'Empty')");
        Intent it = new Intent();
        Common.put_extra_book(it, 2, "Empty");
        Page page = open(Page.class, it);
        page.findViewById(R.id.btn).performClick();
        assertEquals(page.s(R.string.msg_no_member), message());
        // Book 2 has no members, so the button only warns and starts nothing.
        assertEquals(null, shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void clickOpensThePageAndANewSavedPageTakesItsPlace()
    {
        Page page = openBook(Page.class);
        click(page.list(), 8);
        Checks old = follow(page, Checks.class);
        // Row 8, the oldest, opens page 1; a new page gets m_page -1 instead.
        assertEquals(1, old.m_page);

        page.findViewById(R.id.btn).performClick();
        Intent request = shadowOf(page).getNextStartedActivityForResult().intent;
        Checks checks = open(Checks.class, request);
        assertEquals(-1, checks.m_page);
        checks.findViewById(R.id.day).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from 0, so 0 is January.
        picker.updateDate(2012, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2012.01.05", checks.getTxt(R.id.day));
        click(checks.list(), 0);
        checks.findViewById(R.id.btn).performClick();
        assertTrue(checks.isFinishing());

        shadowOf(page).receiveResult(request, Activity.RESULT_OK, shadowOf(checks).getResultIntent());
        assertEquals("10", page.getTxt(R.id.txt));
        // Saved with one member checked, the page makes ten and lands on row 5 behind five newer
        // pages, marked.
        assertEquals("20120105", page.adap.getItem(5));
        assertTrue(page.adap.getchk(5));
        assertEquals("1", text(page.adap.getView(5, null, page.list()), R.id.cnt));
    }
}
