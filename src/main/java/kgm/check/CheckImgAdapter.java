/*
 * Shows labelled rows with a checkbox image, storing rows in the inherited ItemAdapters list where
 * a cnt of 1 marks a row as checked. get_chk_count counts those rows, and get_report writes a
 * numbered text summary.
 */
package kgm.check;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

class CheckImgAdapter extends ItemAdapters {
	public CheckImgAdapter(LayoutInflater Inflater) {
		super(Inflater);
	}

	public int get_chk_count() {
		int res = 0;
		for (int i = 0; i < getCount(); i++)
			if (items.get(i).cnt == 1)
				res++;
		return res;
	}

	public void add(int id, String txt, boolean ischk) {
		add(id, txt, ischk ? 1 : 0);
	}

	public String get_stxt(int i) {
		return getItem(i);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = Inflater.inflate(R.layout.row_graphdetail, parent,
					false);
		set_txt(convertView, R.id.text, get_stxt(position));
		ImageView img = (ImageView) convertView.findViewById(R.id.img);
		img.setImageResource(items.get(position).cnt == 1 ? android.R.drawable.checkbox_on_background
				: android.R.drawable.checkbox_off_background);
		return convertView;
	}

	public void get_report(StringBuffer sb) {
		for (int i = 0; i < getCount(); i++) {
			// Each line holds the 1-based number right-aligned in two places, the label
			// left-justified in twenty, then O if checked, else X.
			Common.append(sb, String.format("%2s. %-20s%2s",
					"" + (i + 1), get_stxt(i),
							items.get(i).cnt == 1 ? "O" : "X"));
		}
	}
}
