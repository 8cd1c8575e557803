/*
 * Holds the members of a book as items and binds them to a multiple-choice ListView. The
 * ListView's checked positions are the live state. Each item's cnt (1 or 0) carries the flag only
 * when rows are added, applied by set_list and copied back by outs before serialization.
 */
package kgm.check;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class ChkList extends ItemAdapters {
    ListView list;

    /**
     * null goes to the parent; this class uses the ListView passed in.
     */
    public ChkList(ListView _list) { super(null); list = _list;}

    public void add(int id, String nm, boolean flg) {
        add(id, nm, flg ? 1 : 0);
    }

    @Override
    public String[] outs() {
        SparseBooleanArray cbox  = list.getCheckedItemPositions();

        for (int i=0; i<getCount(); i++) {
            // Copies the current checks into cnt so that super.outs() serializes them.
            items.get(i).cnt = cbox.get(i) ? 1 : 0;
        }

        return super.outs();
    }

    public void set_list(Context ctx) {
        ArrayList<String> ary = new ArrayList<String>();
        int i;

        for (i=0; i<getCount(); i++) {
            ary.add (getItem(i));
        }

        // A plain string adapter shows the names; checks come from the ListView's choice mode.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, R.layout.row_chk, ary);

        list.setAdapter(adapter);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        for (i=0; i<getCount(); i++) {
            list.setItemChecked(i, items.get(i).cnt == 1);
        }
    }

    public int get_chkcnt() {
        int i, cnt=0;
        SparseBooleanArray cbox  = list.getCheckedItemPositions();

        // Counts only true values, because the array can also hold false entries for unchecked
        // rows.
        for (i=0; i<cbox.size(); i++) {
            if (cbox.valueAt(i)) cnt++;
        }

        return cnt;
    }

    public void get_report(StringBuffer sb) {
        int cnt = getCount();
        SparseBooleanArray cbox = list.getCheckedItemPositions();

        for (int i=0; i<cnt; i++) {
            // One line per member, e.g. row 3 gives " 3. ", the name padded to 20 characters, then
            // " O" if checked or " X" if not.
            Common.append(sb, String.format("%2s. %-20s%2s", (i+1)+"", getItem(i), cbox.get(i) ? "O" : "X"));
        }
    }
}
