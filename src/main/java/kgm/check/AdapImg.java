/*
 * Shows rows that each pair an image with a text, built on the inherited ItemAdapters list. add
 * and insert pass the image id to the inherited methods with the arguments reordered. getView
 * reads each row's cnt field back as the drawable resource id.
 */
package kgm.check;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AdapImg extends ItemAdapters {
    public AdapImg(LayoutInflater Inflater) {
        super(Inflater);
    }

    public void add(int id, int img, String txt) {
        add(id, txt, img);
    }

    public int getimg(int i) {
        return items.get(i).cnt;
    }

    public void insert(int pos, int id, int img, String txt) {
        insert(pos, id, txt, img);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates row_img only when no recycled view is supplied; a recycled row is simply
        // rebound.
        if (convertView == null) {
            convertView = Inflater.inflate(R.layout.row_img, parent, false);
        }
        ImageView imageView = (ImageView) convertView.findViewById(R.id.img);
        imageView.setImageResource(getimg(position));
        set_txt(convertView, R.id.text, getItem(position));
        return convertView;
    }
}
