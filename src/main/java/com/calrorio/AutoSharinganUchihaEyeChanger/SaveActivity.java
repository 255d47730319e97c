/*
 * Shows a saved image and, below it, a list of further entries fetched as JSON. onCreate reports
 * the screen view to the application's shared tracker. It then decodes the file named by the
 * "ImageUri" extra in two passes, bounds first and then pixels at a sample size, and queues a
 * Volley request for the more_apps_url setting. The response fills moreItems, which both the
 * adapter and the click listener read, so a row's position maps straight to its entry and that
 * entry's "tag" becomes the link a tap opens. A failed request leaves the list without an adapter.
 */
package com.calrorio.AutoSharinganUchihaEyeChanger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.example.util.BitmapUtils;
import com.example.util.VolleySingleton;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the saved image named by "ImageUri" and, under it, the "more" list read from the URL in
 * the more_apps_url setting. A tap opens the row's tag as a link.
 */
public class SaveActivity extends Activity {
    /**
     * These keys are shared by the JSON entries and the row maps built from them: each entry's
     * value is copied under the same key name.
     */
    public static final String KEY_TEXT = "text";
    public static final String KEY_TAG = "tag";
    public static final String KEY_IMAGE_URL = "image_url";

    /**
     * Rows are kept in response order and filled only in onResponse, so index i here is JSON
     * element i and matches list position i.
     */
    private final ArrayList<HashMap<String, String>> moreItems = new ArrayList<HashMap<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, so these two calls come first and
        // make the screen full screen without a title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_save);

        Tracker t = ((Analytics) getApplication()).getTracker();
        t.setScreenName("SaveActivity");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        // When the extra is missing, the image view keeps whatever the layout gives it and only
        // the list is loaded.
        String imagePath = getIntent().getStringExtra("ImageUri");
        if (imagePath != null) {
            // Decoded at a sample size that fits the screen, as the editing screens do.
            BitmapUtils imageHelper = new BitmapUtils(this);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass only fills outWidth and outHeight without allocating pixels, and
            // calculateInSampleSize needs those two numbers.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);
            int maxSize = imageHelper.getMaxImageSize(this);
            // With a maxSize of 1000, a 4000x3000 photo gets 3, the smaller of the ratios 4 and 3,
            // as BitmapRulesTest checks.
            options.inSampleSize = BitmapUtils.calculateInSampleSize(options, maxSize, maxSize);
            // This has to be reset, or the second decode would again return no bitmap.
            options.inJustDecodeBounds = false;
            ((ImageView) findViewById(R.id.saved_image)).setImageBitmap(BitmapFactory.decodeFile(imagePath, options));
        }

        final ListView moreList = (ListView) findViewById(R.id.more_list);
        moreList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes moreItems directly, which holds because the adapter is
                // built from this same list; the row's tag string is parsed as the URI of a view
                // intent.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(moreItems.get(position).get(KEY_TAG))));
            }
        });
        VolleySingleton.getInstance(this).addToRequestQueue(new JsonArrayRequest(getString(R.string.more_apps_url),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // optString gives an empty string for a missing key rather than throwing,
                        // so a partial entry still makes a row.
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject item = response.optJSONObject(i);
                            HashMap<String, String> row = new HashMap<String, String>();
                            row.put(KEY_TEXT, item.optString(KEY_TEXT));
                            row.put(KEY_TAG, item.optString(KEY_TAG));
                            row.put(KEY_IMAGE_URL, item.optString(KEY_IMAGE_URL));
                            moreItems.add(row);
                        }
                        // The adapter is set once, after every row is added, so the list appears
                        // only when the whole response has been read.
                        moreList.setAdapter(new MoreListAdapter(SaveActivity.this, moreItems));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Without the list the screen still shows the saved image.
                    }
                }));
    }
}
