/*
 * Builds rows for a list of maps keyed by SaveActivity's KEY_TAG, KEY_TEXT and KEY_IMAGE_URL. Each
 * row shows the text, stores the tag on the text view and loads the image URL into a
 * NetworkImageView through the shared Volley ImageLoader obtained in the constructor.
 */
package com.calrorio.AutoSharinganUchihaEyeChanger;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.example.util.VolleySingleton;

import java.util.ArrayList;
import java.util.HashMap;

public class MoreListAdapter extends BaseAdapter {
    private static LayoutInflater inflater = null;
    Context context;
    private ArrayList<HashMap<String, String>> items;
    ImageLoader imageLoader;

    public MoreListAdapter(Activity a, ArrayList<HashMap<String, String>> _data) {
        items = _data;
        context = a;
        imageLoader = VolleySingleton.getInstance(context).getImageLoader();
        // The inflater is static, so each new adapter overwrites the one shared by all instances.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        // Returns the position, not the map at that position.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Every call inflates a new row and ignores convertView, so the holder is never stored or
        // reused.
        MoreViewHolder holder = new MoreViewHolder();
        View vi = inflater.inflate(R.layout.list_item_more, null);
        holder.text = (TextView) vi.findViewById(R.id.text_);
        holder.networkImageView = (NetworkImageView) vi.findViewById(R.id.networkImageView);

        HashMap<String, String> map = items.get(position);
        // The tag value travels with the view, so code holding the row can read it.
        holder.text.setTag(map.get(SaveActivity.KEY_TAG));
        holder.text.setText(map.get(SaveActivity.KEY_TEXT));
        holder.networkImageView.setImageUrl(map.get(SaveActivity.KEY_IMAGE_URL), imageLoader);
        return vi;
    }

    public class MoreViewHolder {

        NetworkImageView networkImageView;
        TextView text;
    }
}
