/*
 * Backs a list view whose rows show three texts and a checked state, each row held as an item with
 * an id, three strings and a cnt flag. Rows are added or inserted, then read and changed by index.
 * getView draws them and highlights checked rows. outs flattens the list into five strings per
 * row, and ins appends rows parsed back from that form, so the two round-trip.
 */
package kgm.check;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AdapTxt3 extends BaseAdapter {
    LayoutInflater Inflater;
    ArrayList<item> items;

    // 생성자(초기화); 뷰를 붙여서 넣어줘야함
    public AdapTxt3(LayoutInflater Inflater) {
        this.Inflater = Inflater;
        items = new ArrayList<item>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int i) {
        return items.get(i).txt1;
    }

    @Override
    public long getItemId(int i) {
        // The position itself serves as the id, so it shifts whenever rows are inserted, removed
        // or sorted; the stored item id comes from getid.
        return i;
    }

    public int getid(int i) {
        return items.get(i).id;
    }

    public String gettxt2(int i) {
        return items.get(i).txt2;
    }

    public String gettxt3(int i) {
        return items.get(i).txt3;
    }

    public void settxt3(int i, String txt) {
        items.get(i).txt3 = txt;
    }

    /**
     * Only a cnt of exactly 1 counts as checked; any other value loaded through ins reads as
     * unchecked.
     */
    public boolean getchk(int i) {
        return (items.get(i).cnt == 1);
    }

    public void setchk(int i, boolean isCheck) {
        items.get(i).cnt = isCheck ? 1 : 0;
    }

    public void add(int id, String txt1, String txt2, String txt3, boolean ischk) {
        items.add(new item(id, txt1, txt2, txt3, ischk ? 1 : 0));
    }

    public void remove(int p) {
        items.remove(p);
    }

    public void add(int id, String txt1, String txt2) {
        items.add(new item(id, txt1, txt2, "", 0));
    }

    public void insert(int p, int id, String txt1, String txt2, String txt3, boolean ischk) {
        items.add(p, new item(id, txt1, txt2, txt3, ischk ? 1 : 0));
    }

    public void insert(int p, int id, String txt1, String txt2) {
        items.add(p, new item(id, txt1, txt2, "", 0));
    }

    public String[] outs() {
        // Each row fills five consecutive slots: id, txt1, txt2, txt3, cnt. For example, two rows
        // give ten entries with the second row's id at index 5.
        String[] s = new String[getCount() * 5];
        for (int i = 0; i < getCount(); i++) {
            s[i * 5 + 0] = "" + items.get(i).id;
            s[i * 5 + 1] = items.get(i).txt1;
            s[i * 5 + 2] = items.get(i).txt2;
            s[i * 5 + 3] = items.get(i).txt3;
            s[i * 5 + 4] = "" + items.get(i).cnt;
        }
        return s;
    }

    public void ins(String[] in) {
        // Integer division ignores a trailing group of fewer than five entries. parseInt throws
        // NumberFormatException on a non-numeric id or cnt slot. Rows are appended to the current
        // list rather than replacing it.
        for (int i = 0; i < in.length / 5; i++) {
            items.add(new item(
                    Integer.parseInt(in[i * 5 + 0]),
                    in[i * 5 + 1],
                    in[i * 5 + 2],
                    in[i * 5 + 3],
                    Integer.parseInt(in[i * 5 + 4])));
        }
    }

    public void nochk() {
        for (int i = 0; i < getCount(); i++)
            setchk(i, false);
    }

    // 화면에 뿌릴 뷰
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = Inflater.inflate(R.layout.row_txt3s, parent, false);
        }
        LinearLayout view = (LinearLayout) convertView.findViewById(R.id.layout);
        // Unchecked rows get a fully transparent background, which also clears the grey left on a
        // recycled view.
        String s = (getchk(position) ? "#555555" : "#00000000");
        view.setBackgroundColor(Color.parseColor(s));
        set_txt(convertView, R.id.txt1, getItem(position));
        set_txt(convertView, R.id.txt2, gettxt2(position));
        set_txt(convertView, R.id.txt3, gettxt3(position));
        return convertView;
    }

    protected static void set_txt(View v, int id, String txt) {
        TextView tv = (TextView) v.findViewById(id);
        tv.setText(txt);
    }

    public void sort(boolean asc) {
        Collections.sort(items, new ItemCompare(asc));
    }

    class ItemCompare implements Comparator<item> {
        boolean asc;

        public ItemCompare(boolean asc) {
            this.asc = asc;
        }

        public int compare(item item1, item item2) {
            // Swapping the operands reverses the order; String.compareTo is case-sensitive and
            // throws NullPointerException if a txt1 is null.
            return asc ? item1.txt1.compareTo(item2.txt1) : item2.txt1.compareTo(item1.txt1);
        }
    }

    // id, txt1, txt2, txt3, check
    class item {
        int id;
        String txt1;
        String txt2;
        String txt3;
        int cnt;

        public item(int id, String txt1, String txt2, String txt3, int cnt) {
            this.id = id;
            this.txt1 = txt1;
            this.txt2 = txt2;
            this.txt3 = txt3;
            this.cnt = cnt;
        }
    }
}
