package com.calrorio.AutoSharinganUchihaEyeChanger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** Test helpers: a photo made here, the screens' intents, and waiting for background work. */
final class Photos {
    /** Where the eyes of face() land in the screens' bitmap, which fits 470 px (600 x 0.7833). */
    static final float[] LEFT = {176.25f, 109.67f};
    static final float[] RIGHT = {293.75f, 109.67f};

    private Photos() {
    }

    /**
     * The device's media store, as far as the app's intents ask it: a scanned file keeps its file
     * URI, and a picked image's DATA is /sdcard/DCIM/ID.jpg.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"/sdcard/DCIM/" + uri.getLastPathSegment() + ".jpg"});
            return cursor;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A 600x450 JPEG: skin, with two dark irises on white at (225, 140) and (375, 140). */
    static File face(String name) throws Exception {
        Bitmap photo = Bitmap.createBitmap(600, 450, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.rgb(224, 176, 144));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (int x : new int[]{225, 375}) {
            paint.setColor(Color.WHITE);
            canvas.drawOval(x - 40, 120, x + 40, 160, paint);
            paint.setColor(Color.rgb(90, 60, 30));
            canvas.drawCircle(x, 140, 18, paint);
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    static Intent intent(Class<? extends Activity> screen, String imagePath) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("IMAGE_PATH", imagePath);
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The overlay a screen adds to fl_selectEye once its image is loaded, laid out. */
    @SuppressWarnings("unchecked")
    static <V extends View> V overlay(Activity screen) throws InterruptedException {
        final FrameLayout frame = (FrameLayout) screen.findViewById(R.id.fl_selectEye);
        waitFor(() -> frame.getChildCount() > 0 && frame.getChildAt(0).getWidth() > 0);
        return (V) frame.getChildAt(0);
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }
}
