/*
 * Base for the screen tests: runs them under Robolectric and gives static helpers that open
 * activities, act on lists, dialogs and menus as a user would, and read the database through DB.
 * The dialog helpers all act on the alert dialog Robolectric saw last, so they must follow the
 * action that showed it. Each action idles the main looper afterwards so posted work is done
 * before the test asserts.
 */
package kgm.check;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the screens the way a user does: clicks, long clicks, dialogs and menus.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Screens
{
    static <T extends Activity> T open(Class<T> cls, Intent intent)
    {
        // setup() takes the activity to the resumed, visible state.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** A screen of book 1, the sample book, with extras given as name, value pairs. */
    static <T extends Activity> T openBook(Class<T> cls, Object... extras)
    {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), cls);
        Common.put_extra_book(it, 1, "Sample book");
        // Extras come in name, value pairs; a value that is not an Integer is cast to String, so
        // other types throw, and an odd count runs past the array.
        for (int i = 0; i < extras.length; i += 2)
        {
            if (extras[i + 1] instanceof Integer) it.putExtra((String) extras[i], (Integer) extras[i + 1]);
            else it.putExtra((String) extras[i], (String) extras[i + 1]);
        }
        return open(cls, it);
    }

    /** The Intent the screen started, opened as the screen it names. */
    static <T extends Activity> T follow(Activity from, Class<T> cls)
    {
        // getNextStartedActivity takes the recorded Intent off the queue, so a second call sees
        // the next one.
        return open(cls, shadowOf(from).getNextStartedActivity());
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(ListView list, int pos)
    {
        // No row view is passed, and the position doubles as the id.
        list.performItemClick(null, pos, pos);
        idle();
    }

    static void longClick(ListView list, int pos)
    {
        // Calls the listener directly; a list without one throws.
        list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
        idle();
    }

    static AlertDialog dialog()
    {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message()
    {
        return shadowOf(dialog()).getMessage().toString();
    }

    static void choose(int item)
    {
        shadowOf(dialog()).clickOnItem(item);
        idle();
    }

    static void press(int button)
    {
        dialog().getButton(button).performClick();
        idle();
    }

    /** Types into the text dialog and presses OK. */
    static void type(String text)
    {
        AlertDialog dlg = dialog();
        ((EditText) shadowOf(dlg).getView()).setText(text);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static Menu menu(Activity a)
    {
        // A fresh menu each call, prepared as well, so item visibility reflects the screen's
        // current state.
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    static boolean select(Activity a, int id)
    {
        MenuItem item = menu(a).findItem(id);
        boolean done = a.onOptionsItemSelected(item);
        idle();
        return done;
    }

    /** The text the screen handed to the share sheet. */
    static String shared(Activity a)
    {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The started chooser wraps the send Intent in EXTRA_INTENT, whose EXTRA_TEXT is the
        // shared text.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Waits for the progress dialogs of running tasks to close. */
    static void awaitTask()
    {
        await(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    static void await(BooleanSupplier done)
    {
        // Polls up to 1000 times at 10 ms, about ten seconds, idling each time, then fails if
        // still not done; interrupts are ignored.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
        {
            try { Thread.sleep(10); } catch (InterruptedException e) {}
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static String sql(String sql)
    {
        // Opens a new DB on the application each call.
        return new DB(RuntimeEnvironment.getApplication()).get_data(sql);
    }
}
