/*
 * Turns a camera shot or a gallery pick into a file path and passes it to Detect_Eye_Activity as
 * "IMAGE_PATH". onClick starts one of three things: the camera, with cameraFile() as its output,
 * the gallery picker, or RecentActivity. onActivityResult maps the request code back to a path: it
 * reads the fixed camera file for REQUEST_CAMERA, or resolves the returned URI through pathOf for
 * REQUEST_GALLERY. Nothing starts when the result isn't OK or no path is found. onCreate also
 * schedules a daily repeating broadcast to Receiver.
 */
package com.calrorio.AutoSharinganUchihaEyeChanger;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.calrorio.getter.Receiver;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;

/**
 * Start screen: takes a photo or picks one from the gallery and opens Detect_Eye_Activity with
 * its "IMAGE_PATH"; "recent" opens RecentActivity. Schedules the daily reminder to Receiver.
 */
public class TakeImage extends Activity implements View.OnClickListener {

    /**
     * These request codes let onActivityResult tell a camera result from a gallery result, so the
     * two values only need to differ.
     */
    static final int REQUEST_CAMERA = 1;
    static final int REQUEST_GALLERY = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.take_image);

        Tracker t = ((Analytics) getApplication()).getTracker();
        t.setScreenName("TakeImage");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        findViewById(R.id.camera).setOnClickListener(this);
        findViewById(R.id.gallery).setOnClickListener(this);
        findViewById(R.id.recent).setOnClickListener(this);

        // Inexact and daily; the same request code replaces the alarm set on an earlier start.
        PendingIntent reminder = PendingIntent.getBroadcast(this, 0, new Intent(this, Receiver.class), 0);
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.RTC,
                System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, reminder);
    }

    /**
     * The camera writes its photo here, in the app's own pictures folder.
     */
    File cameraFile() {
        // onClick and onActivityResult both call this, so the path handed to the camera and the
        // path passed on later always agree; each new shot overwrites the same camera.jpg.
        return new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "camera.jpg");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.camera:
                Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes to this file instead of returning the image in its result,
                // which is why the camera branch never reads the result intent.
                camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile()));
                startActivityForResult(camera, REQUEST_CAMERA);
                break;
            case R.id.gallery:
                startActivityForResult(new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY);
                break;
            case R.id.recent:
                startActivity(new Intent(this, RecentActivity.class));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled shots or picks end here and open nothing.
        if (resultCode != RESULT_OK) {
            return;
        }
        String imagePath = null;
        if (requestCode == REQUEST_CAMERA) {
            // The result intent may be null for the camera, as JobsTest sends it, so the path
            // comes only from cameraFile().
            imagePath = cameraFile().getAbsolutePath();
        } else if (requestCode == REQUEST_GALLERY && data != null && data.getData() != null) {
            imagePath = pathOf(data.getData());
        }
        if (imagePath != null) {
            Intent intent = new Intent(this, Detect_Eye_Activity.class);
            intent.putExtra("IMAGE_PATH", imagePath);
            startActivity(intent);
            // This runs right after startActivity so that the slide animation applies to that
            // launch.
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        }
    }

    /**
     * A file URI gives its path; a content URI gives its DATA column.
     */
    private String pathOf(Uri uri) {
        // A file URI, which is what the gallery result in JobsTest carries, gives its path without
        // any query.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        // A content URI is resolved by asking its provider for the DATA column. Null comes back
        // when there's no cursor or no row, and onActivityResult then starts nothing.
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            // The cursor is closed whether or not a row was found.
            cursor.close();
        }
        return path;
    }
}
