/*
 * An in-memory list adapter whose rows are String column arrays, each with its own check flag and
 * addressed by position. Callers fill it with add, read or toggle cells and marks, and may sort by
 * one column. A single selected position, kept separately from the marks, decides which row
 * viewSelect colours. outs and ins save the rows and the selection into a Bundle under one key and
 * read them back.
 */
package kgm.check;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Rows of String columns, each with a check mark. Subclasses supply getView.
 */
public class Adap extends BaseAdapter
{
    /**
     * Serializable so that outs can store the whole ArrayList of rows in a Bundle.
     */
    static class row implements Serializable
    {
        String[] c;
        boolean chk;
        public row(String[] c) { this.c = c; }
    }
    ArrayList<row> items = new ArrayList<row>();
    /**
     * Row shown by viewSelect, -1 for none.
     */
    int m_select = -1;

    public View inflate(int layout, ViewGroup parent)
    {
        // Passing attachToRoot false returns the new row view itself, with layout params from the
        // parent, for the ListView to add.
        return LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
    }

    public int getCount()
    {
        return items.size();
    }

    public String[] getItem(int pos)
    {
        return items.get(pos).c;
    }

    public long getItemId(int pos)
    {
        // The id is just the position, so it changes whenever rows are inserted, removed or
        // sorted.
        return pos;
    }

    public View getView(int pos, View v, ViewGroup parent)
    {
        // The base version returns the recycled view unchanged, which may be null.
        return v;
    }

    public void add(String[] c)
    {
        items.add(new row(c));
    }

    /**
     * A row of len columns from a flat array, starting at start.
     */
    public void add(String[] flat, int start, int len)
    {
        // The copy ends at start + len, so a flat array of 6 with start 3 and len 3 gives
        // flat[3..5]; running past the end pads with nulls.
        add(Arrays.copyOfRange(flat, start, start + len));
    }

    public void add(int pos, String[] c)
    {
        // Later rows shift down one place, while m_select keeps its number and so then names
        // whichever row sits at that position.
        items.add(pos, new row(c));
    }

    public void remove(int pos)
    {
        items.remove(pos);
    }

    public String getc(int pos, int col)
    {
        return items.get(pos).c[col];
    }

    public boolean getchk(int pos)
    {
        return items.get(pos).chk;
    }

    public void setchk(int pos, boolean chk)
    {
        items.get(pos).chk = chk;
    }

    public void nochk()
    {
        for (row r : items) r.chk = false;
    }

    public void select(int pos)
    {
        m_select = pos;
    }

    /**
     * Colours the selected row and clears the others, whose recycled views keep their color.
     */
    public void viewSelect(View v, int pos)
    {
        // 0 is a fully transparent colour, so unselected rows show the list's own background.
        v.setBackgroundColor(pos == m_select ? v.getResources().getColor(R.color.list_selector) : 0);
    }

    protected static void set_txt(View v, int id, String txt)
    {
        ((TextView) v.findViewById(id)).setText(txt);
    }

    /**
     * Stable sort on column col; rows keep their marks.
     */
    public void sort(final int col, final boolean asc)
    {
        Collections.sort(items, new Comparator<row>() {
            public int compare(row r1, row r2)
            {
                // Plain String.compareTo is case-sensitive and character by character, so "10"
                // sorts before "9"; descending swaps the operands instead of negating the result.
                return asc ? r1.c[col].compareTo(r2.c[col]) : r2.c[col].compareTo(r1.c[col]);
            }
        });
    }

    public void outs(Bundle b, String key)
    {
        b.putSerializable(key, items);
        // The selection goes under a second key derived from key, so one key saves both values.
        b.putInt(key + ".select", m_select);
    }

    @SuppressWarnings("unchecked")
    public void ins(Bundle b, String key)
    {
        items = (ArrayList<row>) b.getSerializable(key);
        // A missing selection key reads as -1, meaning no row is selected.
        m_select = b.getInt(key + ".select", -1);
    }
}
