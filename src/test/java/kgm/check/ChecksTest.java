/*
 * Robolectric tests of the Checks screen, which marks the sample book's members present for one
 * page. Each test opens it through openBook, passing a page number to edit an existing page or
 * none to make a new one. Clicks on list rows toggle marks, and the header text counts them. The
 * cases cover the check-all toggle, memo and gubun, saving a new or changed page, the back-key
 * prompt, SMS to the numbers of the chosen members, and the shared text report.
 */
package kgm.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ChecksTest extends Screens
{
    @Test
    public void checkCountMemoGubunAndSave()
    {
        Checks checks = openBook(Checks.class);
        // The header reads checked members over all members, here 0 of the book's 6.
        assertEquals("0/6", checks.getTxt(R.id.text));
        click(checks.list(), 0);
        click(checks.list(), 2);
        assertEquals("2/6", checks.getTxt(R.id.text));

        android.view.Menu menu = menu(checks);
        // on_check marks every member the first time and clears them all the second time.
        checks.onOptionsItemSelected(menu.findItem(R.id.on_check));
        assertEquals("6/6", checks.getTxt(R.id.text));
        checks.onOptionsItemSelected(menu.findItem(R.id.on_check));
        assertEquals("0/6", checks.getTxt(R.id.text));
        click(checks.list(), 1);

        select(checks, R.id.memo);
        type("rain");
        assertEquals(View.VISIBLE, checks.findViewById(R.id.v_memo).getVisibility());

        checks.findViewById(R.id.gubun).performClick();
        View picker = shadowOf(dialog()).getView();
        ((EditText) picker.findViewById(R.id.gubun)).setText("A/B");
        picker.findViewById(R.id.btn).performClick();
        idle();
        assertEquals(checks.s(R.string.msg_wrong_txt), message());
        ListView presets = (ListView) picker.findViewById(R.id.list);
        // The gubun picker offers four preset values, and choosing the second sets "AM".
        assertEquals(4, presets.getCount());
        presets.performItemClick(null, 1, 1);
        assertEquals("AM", checks.getTxt(R.id.gubun));

        checks.findViewById(R.id.btn).performClick();
        int page = shadowOf(checks).getResultIntent().getIntExtra("page", -1);
        // The 9 sample pages take ids 1 to 9, so the new page gets 10 and its id is returned in
        // the result Intent's "page" extra.
        assertEquals(10, page);
        assertEquals("AM/rain", sql("select gubun||'/'||memo from page where book=1 and page=10"));
        assertEquals("2", sql("select member from checks where book=1 and page=10"));
    }

    @Test
    public void rowsCheckedAwayFromTheTopAreCountedSentAndSaved()
    {
        // Gives each member the phone "010" followed by its member number.
        new DB(RuntimeEnvironment.getApplication()).sql_exec("update member set phone='010'||member");
        Checks checks = openBook(Checks.class);
        checks.list().clearChoices();
        // Rows 3 and 5 are members 4 and 6, so the SMS below goes to the four unchecked members.
        click(checks.list(), 3);
        click(checks.list(), 5);
        assertEquals("2/6", checks.getTxt(R.id.text));

        select(checks, R.id.sms);
        assertEquals("smsto:0101;0102;0103;0105", shadowOf(checks).getNextStartedActivity().getDataString());

        checks.findViewById(R.id.btn).performClick();
        assertEquals("4,6", sql("select group_concat(member) from (select member from checks where page=10 order by member)"));
    }

    @Test
    public void saveRefusesADayAndGubunTheBookHas()
    {
        Checks checks = openBook(Checks.class, "page", 2);
        ((android.widget.Button) checks.findViewById(R.id.day)).setText("2011.08.09");
        checks.findViewById(R.id.btn).performClick();
        assertEquals("2011.08.09 " + Common.sWeek("20110809") + " is already in the book.", message());
        assertFalse(checks.isFinishing());

        click(checks.list(), 0);
        ((android.widget.Button) checks.findViewById(R.id.day)).setText("2011.08.10");
        checks.findViewById(R.id.btn).performClick();
        // After one more toggle the page moves to an unused day and saves, leaving members 2, 3, 5
        // and 6 checked.
        assertTrue(checks.isFinishing());
        assertEquals("2,3,5,6", sql("select group_concat(member) from (select member from checks where page=2 order by member)"));
    }

    @Test
    public void backAsksOnlyWhenSomethingChanged()
    {
        Checks checks = openBook(Checks.class, "page", 1);
        // Nothing changed, so back closes the screen at once.
        checks.onBackPressed();
        assertTrue(checks.isFinishing());

        checks = openBook(Checks.class, "page", 1);
        click(checks.list(), 1);
        checks.onBackPressed();
        assertFalse(checks.isFinishing());
        assertEquals(checks.s(R.string.msg_exit), message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(checks.isFinishing());
    }

    @Test
    public void smsGoesToAbsentOrAttendedMembersNumbers()
    {
        // Only member 1 gets a phone2 number, 0201.
        new DB(RuntimeEnvironment.getApplication()).sql_exec("update member set phone='010'||member, phone2=case when member=1 then '0201' end");
        Checks checks = openBook(Checks.class, "page", 1);

        select(checks, R.id.sms);
        Intent sms = shadowOf(checks).getNextStartedActivity();
        // On page 1 only member 2 is unchecked, so the first SMS goes to that member's phone
        // alone, with the absent label at the end of the body.
        assertEquals("smsto:0102", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").endsWith(checks.s(R.string.absent)));

        select(checks, R.id.sms2);
        // sms2 finds no phone2 among its members, while sms3 reaches member 1's phone2.
        assertEquals("No phone2 number.", message());

        select(checks, R.id.sms3);
        assertEquals("smsto:0201", shadowOf(checks).getNextStartedActivity().getDataString());

        checks.onOptionsItemSelected(menu(checks).findItem(R.id.on_check));
        select(checks, R.id.sms);
        // With everyone checked, sms has no one to send to.
        assertEquals(checks.s(R.string.msg_no_one), message());
    }

    @Test
    public void shareSendsThePageReport()
    {
        Checks checks = openBook(Checks.class, "page", 1);
        select(checks, R.id.share);
        String report = shared(checks);
        // The report begins with the day and weekday, the book name and the rate, 5 of 6 being
        // 83.3%; each member line is numbered and padded, with X for a member who is not checked.
        assertTrue(report, report.startsWith("2011.08.09 " + Common.sWeek("20110809") + "\nSample book\n83.3%(5/6)\n\n"));
        assertTrue(report, report.contains(" 2. Bob                  X\n"));
    }
}
