/*
 * Supplies grid cells for a list of strings, where each string is either a colour value containing
 * "#" or the file name of an image in the assets "eyes" folder. A colour item shows the white mask
 * asset tinted with that colour, and a file item shows its image with no tint. Cells are reused
 * through a holder kept as the view's tag, so each call must reset any state that an earlier item
 * may have left on the ImageView.
 */
package com.calrorio.AutoSharinganUchihaEyeChanger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

class EyeAdapter extends ArrayAdapter<String> {

    public EyeAdapter(Context context, List<String> objects) {
        super(context, R.layout.grid_item, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.grid_item, null);
            EyeViewHolder viewHolder = new EyeViewHolder();
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.eye_item);
            // The 80dp square size is set only when a cell is first inflated; recycled cells keep
            // it.
            viewHolder.imageView.setLayoutParams(new LinearLayout.LayoutParams((int) getContext().getResources().getDimension(R.dimen.dp80), (int) getContext().getResources().getDimension(R.dimen.dp80)));
            convertView.setTag(viewHolder);
        }
        EyeViewHolder holder = (EyeViewHolder) convertView.getTag();

        // The "#" test picks the branch. For example, "#FF0000" shows the mask tinted red, while a
        // name without "#" is opened as "eyes/" plus that name.
        if (this.getItem(position).contains("#")) {
            try {
                InputStream stream = getContext().getAssets().open("mask/white_eye.png");
                Drawable drawable = Drawable.createFromStream(stream, null);
                stream.close();
                holder.imageView.setImageDrawable(drawable);
            } catch (IOException e) {
            }
            String item = this.getItem(position);
            // The tint is applied outside the try, so it is set even if the mask failed to load.
            // SRC_ATOP colours only where the mask is opaque.
            holder.imageView.setColorFilter(Color.parseColor(item), PorterDuff.Mode.SRC_ATOP);
        } else
            try {
                InputStream stream = getContext().getAssets().open("eyes/" + this.getItem(position));
                Drawable drawable = Drawable.createFromStream(stream, null);
                stream.close();
                holder.imageView.setImageDrawable(drawable);
                // A recycled row may still carry a colour item's tint.
                holder.imageView.clearColorFilter();
            } catch (IOException e) {
            }
        return convertView;
    }

    /**
     * Caches the cell's ImageView so recycled cells skip findViewById.
     */
    static class EyeViewHolder {
        ImageView imageView;
    }
}
