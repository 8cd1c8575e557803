/*
 * Helpers shared by every screen's Activity: null-safe string work, the '/'-separated field
 * format, SQL literals, number and percent formatting, and yyyyMMdd date display. Thin wrappers
 * look up and set views in the current content view. A text dialog passes its result to the
 * overridable ok_txt together with a caller-chosen mode. Other methods start Intents for SMS,
 * sharing, dialing and the document picker; picker results come back through onActivityResult with
 * the request code the caller gave.
 */
package kgm.check;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Base Activity of every screen: text, date and view helpers, dialogs, and the hand-offs to other
 * apps (SMS, dialer, share sheet, document picker).
 */
public class Common extends Activity
{
    ////////////////////////////////////////////////////////////////////////////////
    // text and numbers
    public String s(int resid)
    {
        // Looks up a string resource in this activity's resources.
        return getString(resid);
    }

    /**
     * 0 for null or anything that is not a whole number.
     */
    public static int toInt(String str)
    {
        // Trimming first makes " 12 " give 12; null, "12a" or a value past the int range such as
        // "3000000000" all throw and end up as 0.
        try { return Integer.parseInt(str.trim()); }
        catch (Exception e) { return 0; }
    }

    public static String nvl(String str)
    {
        return str == null ? "" : str;
    }

    public static boolean empty(String str)
    {
        return str == null || str.length() == 0;
    }

    public static boolean equal(String s1, String s2)
    {
        // Null and "" count as equal here.
        return nvl(s1).equals(nvl(s2));
    }

    /**
     * Null-safe trim.
     */
    public static String strim(String str)
    {
        return nvl(str).trim();
    }

    public static void trim(String[] strs)
    {
        // Works in place on the caller's array, and null entries become "".
        for (int i = 0; i < strs.length; i++) strs[i] = strim(strs[i]);
    }

    /**
     * Splits on ch, keeping every empty part: "a//" gives "a", "" and "", and "" gives one "".
     */
    public static String[] splits(String str, char ch)
    {
        ArrayList<String> parts = new ArrayList<String>();
        int start = 0, i;
        // Each separator found ends a part, and the tail after the last one is always added: "a/b"
        // adds "a" at i=1 with start then 2, then the tail "b".
        while ((i = str.indexOf(ch, start)) != -1)
        {
            parts.add(str.substring(start, i));
            start = i + 1;
        }
        parts.add(str.substring(start));
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * Joins with '/', the separator that splits reads back.
     */
    public static String mkstr(String[] strs)
    {
        // A field that itself holds '/' would come back as extra parts, which is why get_name
        // removes it.
        return TextUtils.join("/", strs);
    }

    /**
     * True when str holds any of the characters in chars.
     */
    public static boolean is_txt(String str, String chars)
    {
        for (int i = 0; i < chars.length(); i++)
            if (nvl(str).indexOf(chars.charAt(i)) != -1) return true;
        return false;
    }

    /**
     * SQL string literal: quotes doubled, wrapped in quotes.
     */
    public static String c(String str)
    {
        // O'Neil becomes 'O''Neil', and null becomes ''.
        return "'" + nvl(str).replace("'", "''") + "'";
    }

    public static void append(StringBuffer sb, String line)
    {
        sb.append(line).append('\n');
    }

    public static String zntos(int n, int len)
    {
        // The format becomes "%05d" for len 5, so 42 gives "00042"; wider numbers are not cut, and
        // Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%0" + len + "d", n);
    }

    public static String get_number(String str)
    {
        StringBuffer sb = new StringBuffer();
        for (char ch : nvl(str).toCharArray())
            if (Character.isDigit(ch)) sb.append(ch);
        return sb.toString();
    }

    /**
     * A contact's display name as a member name: trimmed, without the '/' that member names may
     * not hold.
     */
    public static String get_name(String str)
    {
        return strim(nvl(str).replace("/", ""));
    }

    public static String percent(int cnt, int total)
    {
        // A total of 0 gives "0.0%" instead of dividing by zero; 5 of 6 gives 0.8333, shown as
        // "83.3%".
        return percent(total == 0 ? 0 : cnt / (float) total);
    }

    public static String percent(float fraction)
    {
        return String.format(Locale.US, "%.1f%%", fraction * 100);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // dates
    /**
     * yyyyMMddHHmmss, 14 characters.
     */
    public static String get_time()
    {
        // Uses the device's default time zone, with Locale.US so the digits stay ASCII.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    public static String sDay(String days)
    {
        // Needs at least 8 characters: "20110809" gives "2011.08.09", and a shorter string throws.
        return days.substring(0, 4) + "." + days.substring(4, 6) + "." + days.substring(6, 8);
    }

    public static String sWeek(String days)
    {
        Date d = toDate(days);
        // No locale is given, so the day name follows the device language; an unparseable day
        // gives "".
        return d == null ? "" : new SimpleDateFormat("EEE").format(d);
    }

    public static String sMonth(String days)
    {
        return days.substring(0, 4) + "." + days.substring(4, 6);
    }

    /**
     * yyyyMMdd followed by the gubun: "20110809AM" gives "2011.08.09 Tue AM".
     */
    public static String sDayWeekGb(String days)
    {
        // Everything after the 8 date characters is the gubun, so "20110809" gets no trailing
        // space.
        String gb = days.substring(8);
        return sDay(days) + " " + sWeek(days) + (empty(gb) ? "" : " " + gb);
    }

    public static Date toDate(String days)
    {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // Non-lenient parsing rejects dates such as 20110230, while DateFormat.parse(String)
        // ignores text after the date, so "20110809AM" still parses.
        fmt.setLenient(false);
        try { return fmt.parse(days); }
        catch (Exception e) { return null; }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // views
    public ListView list()
    {
        // Returns null if the current layout has no R.id.list; the other list_select overloads
        // then fail on the null.
        return (ListView) findViewById(R.id.list);
    }

    public void list_select(ListView lv, int pos)
    {
        // Scrolls the list so pos is shown; in touch mode ListView positions the row without
        // marking it selected.
        lv.setSelection(pos);
    }

    public void list_select(int pos)
    {
        list_select(list(), pos);
    }

    public void list_select(int listid, int pos)
    {
        list_select((ListView) findViewById(listid), pos);
    }

    public void btn_click(int id, View.OnClickListener listener)
    {
        findViewById(id).setOnClickListener(listener);
    }

    public void setTxt(int id, String txt)
    {
        ((TextView) findViewById(id)).setText(txt);
    }

    public static void setTxt(View v, int id, String txt)
    {
        ((TextView) v.findViewById(id)).setText(txt);
    }

    public String getTxt(int id)
    {
        return ((TextView) findViewById(id)).getText().toString();
    }

    public static String getTxt(View v, int id)
    {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    public void set_txt(int id, String txt)
    {
        setTxt(id, txt);
    }

    public String get_txt(int id)
    {
        return getTxt(id);
    }

    public void setShow(int id, boolean show)
    {
        // GONE also frees the view's layout space, unlike INVISIBLE.
        findViewById(id).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public LayoutInflater get_Inflater()
    {
        return getLayoutInflater();
    }

    public String getLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

    public void log(String str)
    {
        Log.d("kgm.check", str);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // dialogs
    public void msgbox(int resid)
    {
        msgbox(s(resid));
    }

    public void msgbox(String msg)
    {
        // The null listener makes the close button only dismiss the dialog.
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(R.string.close, null).show();
    }

    /**
     * A text dialog; OK hands the text to ok_txt with mode. iconid -1 means no icon.
     */
    public void dlg_txt(final int mode, String value, int titleid, int iconid)
    {
        final EditText et = new EditText(this);
        et.setText(value);

        AlertDialog.Builder bld = new AlertDialog.Builder(this).setTitle(titleid).setView(et);
        if (iconid != -1) bld.setIcon(iconid);
        bld.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                // mode is passed straight through, so a subclass's ok_txt can tell several prompts
                // apart; the text reaches it untrimmed.
                ok_txt(mode, et.getText().toString());
            }
        }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Does nothing here; screens that call dlg_txt override it.
     */
    protected void ok_txt(int mode, String txt)
    {
    }

    ////////////////////////////////////////////////////////////////////////////////
    // other apps
    /**
     * Up to 20 numbers go to the SMS app; more go to SendSMS, which sends them in batches of 20.
     */
    public void send_sms(String[] phones, String msg)
    {
        // Exactly 20 numbers still take the single smsto path below.
        if (phones.length > 20)
        {
            Intent it = new Intent(this, SendSMS.class);
            it.putExtra("phone", phones);
            it.putExtra("msg", msg);
            startActivity(it);
            return;
        }
        // The numbers are joined with ';' in one smsto URI, for example "smsto:0101;0102", and the
        // message travels in the sms_body extra.
        Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + TextUtils.join(";", phones)));
        it.putExtra("sms_body", msg);
        startActivity(it);
    }

    public void send_text(String txt)
    {
        Intent it = new Intent(Intent.ACTION_SEND);
        it.setType("text/plain");
        it.putExtra(Intent.EXTRA_TEXT, txt);
        // A null title leaves the chooser's default heading.
        startActivity(Intent.createChooser(it, null));
    }

    public void call_phone(String number)
    {
        // ACTION_DIAL only fills in the dialer, so nothing is called until the user does it.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }

    public void OpenFile(int req)
    {
        Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        it.addCategory(Intent.CATEGORY_OPENABLE);
        it.setType("*/*");
        startActivityForResult(it, req);
    }

    public void SaveFile(int req, String name)
    {
        Intent it = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        it.addCategory(Intent.CATEGORY_OPENABLE);
        it.setType("*/*");
        // EXTRA_TITLE only suggests the file name; the user may change it in the picker.
        it.putExtra(Intent.EXTRA_TITLE, name);
        startActivityForResult(it, req);
    }

    /**
     * The document's display name, or the last part of its path when the provider gives none.
     */
    public String getName(Uri uri)
    {
        Cursor cur = null;
        try
        {
            cur = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
            // Column 0 is DISPLAY_NAME, the only column asked for; a null cursor, empty result or
            // any exception falls through to the path fallback.
            if (cur != null && cur.moveToFirst() && !empty(cur.getString(0))) return cur.getString(0);
        }
        catch (Exception e) {}
        finally
        {
            // Runs on the early return too, so the cursor is closed on every path.
            if (cur != null) cur.close();
        }
        // A path ending in /Club.csv gives "Club.csv", and a Uri without a path gives "".
        return nvl(uri.getLastPathSegment());
    }

    public static void put_extra_book(Intent intent, int book, String name)
    {
        // CommonDB.onCreate reads these two extras back, using -1 when there is no book.
        intent.putExtra("book", book);
        intent.putExtra("booknm", name);
    }
}
