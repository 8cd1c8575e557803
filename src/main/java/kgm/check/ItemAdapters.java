/*
 * List adapter holding rows of id, text and count, with flattening to a string array for saving,
 * rebuilding from it, sorting by text or count, and direct editing. Subclasses supply the row
 * views by overriding getView.
 */
package kgm.check;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ItemAdapters extends BaseAdapter 
{ 
    class item
    {
        int id;
        String txt;
        int cnt;
        public item(int i, String t, int c) { id = i; txt = t; cnt = c; }
    };
    ArrayList <item> items;
    LayoutInflater Inflater;

    public ItemAdapters(LayoutInflater inflater) 
    {
        Inflater = inflater;
        items = new ArrayList<item>();
    }

    public int getCount() 
    {
        return items.size();
    }

    @Override
    public String getItem(int pos) 
    {
        return items.get(pos).txt;
    }
    
    public void add(int id, String t, int cnt)
    {
        items.add(new item(id, t, cnt));
    }
    
    public int getid(int pos)
    {
        return items.get(pos).id;
        
    }
    
    /**
     * Each row becomes three strings in order id, text, count, so two rows give six entries; ins
     * reads the same layout.
     */
    public String[] outs()
    {
        int cnt = getCount();
        String[] t = new String[cnt * 3];
        for (int i = 0; i < cnt; i++)
        {
            t[i*3 + 0] = String.valueOf(items.get(i).id);
            t[i*3 + 1] = items.get(i).txt;
            t[i*3 + 2] = String.valueOf(items.get(i).cnt);
        }
        return t;
    }
    
    /**
     * Appends to existing rows rather than replacing them; a length that is not a multiple of
     * three drops the leftover entries.
     */
    public void ins(String[] t)
    {
        int cnt = t.length / 3;
        for (int i = 0; i < cnt; i++)
        {
            add(Integer.parseInt(t[i*3+0]), t[i*3+1], Integer.parseInt(t[i*3+2]));
        }
    }
    
    public void remove(int pos)
    {
        items.remove(pos);
    }
    
    public void insert(int pos, int id, String t, int cnt)
    {
        items.add(pos, new item(id, t, cnt));
    }
    
    /**
     * Returns the list position, not the stored id; use getid for that.
     */
    public long getItemId(int pos)
    {
        // id 값을 알려주는 함수. 대부분 전달인자의 값을 반환
        return pos;
    }

    public View getView(int pos, View cv, ViewGroup parent) 
    {
        // 기본 구현은 전달받은 뷰를 그대로 반환
        return cv; 
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    class ItemCompare implements Comparator<item>
    {
        int mode;
        boolean asc;
        public ItemCompare(int m, boolean v) { mode = m; asc = v; }
        
        @Override
        public int compare(item o1, item o2)
        {
            // Mode 1 compares text; any other mode compares count, with asc choosing the
            // direction.
            if (mode == 1)
            {
                if (asc) return o1.txt.compareTo(o2.txt);
                else     return o2.txt.compareTo(o1.txt);
            }
            else
            {
                if (asc) return o1.cnt < o2.cnt ? -1 : (o1.cnt > o2.cnt ? 1 : 0);
                else     return o1.cnt > o2.cnt ? -1 : (o1.cnt < o2.cnt ? 1 : 0);
            }
        }
    }

    /**
     * Collections.sort is stable, so rows with equal keys keep their previous relative order.
     */
    public void sort(int mode, boolean order) 
    {
        Collections.sort(items, new ItemCompare(mode, order));
    }

    protected static void set_txt(View v, int id, String txt) 
    {
        TextView t = (TextView)v.findViewById(id);
        t.setText(txt); 
    }

    public void clear() 
    {
        items.clear();
    }
}
