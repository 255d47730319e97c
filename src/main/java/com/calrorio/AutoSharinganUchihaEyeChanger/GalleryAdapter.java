/*
 * Grid adapter over image file paths, where each cell is a thumbSize square ImageView showing the
 * MediaStore mini thumbnail for its path. loadThumbnail looks up the image's row id by matching
 * the DATA column to the path, then asks MediaStore for that id's thumbnail. If the lookup throws,
 * the launcher icon is shown; if no row matches, the result is null and the cell shows no image.
 */
package com.calrorio.AutoSharinganUchihaEyeChanger;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

public class GalleryAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList<String> paths = new ArrayList<>();
    private int thumbSize;
    /**
     * Holds the most recently loaded bitmap; it starts as the launcher icon and is overwritten on
     * each getView call.
     */
    Bitmap currentBitmap;

    public GalleryAdapter(Activity activity, ArrayList<String> cameraFiles, int thumbSize) {
        super();
        this.activity = activity;
        // Keeps the caller's list itself rather than a copy, so later changes to it show after
        // notifyDataSetChanged.
        this.paths = cameraFiles;
        this.thumbSize = thumbSize;
        currentBitmap = BitmapFactory.decodeResource(this.activity.getResources(), R.mipmap.ic_launcher);
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = null;
        // A recycled cell is reused as-is; its scale type, size and bitmap are all reset below.
        if (convertView == null) {
            imageView = new ImageView(activity);
        } else {
            imageView = (ImageView) convertView;
        }
        try {
            // The thumbnail is fetched again on every getView call, on the thread that calls
            // getView.
            currentBitmap = loadThumbnail(activity.getContentResolver(),paths.get(position));
        } catch (Exception e) {
            currentBitmap = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher);
            e.printStackTrace();
        }
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(new AbsListView.LayoutParams(thumbSize, thumbSize));
        imageView.setImageBitmap(currentBitmap);
        return imageView;
    }
    /*** Loads the MediaStore thumbnail of the image stored at the given file path.*/
    public static Bitmap loadThumbnail(ContentResolver _cr, String filePath) throws Exception {
        Bitmap bitmap = null;
        // Selects only the _ID column of rows whose stored file path equals filePath.
        Cursor cursor = _cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,new String[]{MediaStore.Images.Media._ID},MediaStore.Images.Media.DATA + "=?",new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int id = cursor.getInt(columnIndex);
            // The cursor is closed before the thumbnail is fetched; the else branch closes a
            // cursor that has no rows, and a null cursor gives null.
            cursor.close();
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(_cr, id, MediaStore.Images.Thumbnails.MINI_KIND, null);

        } else if (cursor != null) {
            cursor.close();
        }
        return bitmap;
    }

}
