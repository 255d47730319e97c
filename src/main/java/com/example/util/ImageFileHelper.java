/*
 * Finds the app's image folder on external storage, lists its JPEG and PNG files, and offers
 * screen and fitting helpers for showing them. getRecentImages resolves the folder through
 * getImageDirectory and filters file names with isSupportedImage. It reports an empty folder with
 * a toast and a missing one with a dialog, and returns an empty list in both cases.
 * calculateFitRect scales an image to fit inside a frame and centres it.
 */
package com.example.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.RectF;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.calrorio.AutoSharinganUchihaEyeChanger.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@SuppressLint("NewApi")
public class ImageFileHelper {

    private Context context;

    public ImageFileHelper(Context applicationContext) {
        context = applicationContext;
    }

    /**
     * Files are taken in reverse of the order listFiles returns them, and the platform does not
     * promise that order is sorted.
     */
    public ArrayList<String> getRecentImages() {
        ArrayList<String> imagesList = new ArrayList<String>();
        File directory = getImageDirectory();
        if (directory.isDirectory()) {
            File[] imageFiles = directory.listFiles();
            // listFiles gives null when the folder cannot be read; that shows as empty.
            if (imageFiles != null && imageFiles.length > 0) {
                File file;
                for (int i = imageFiles.length - 1; i >= 0; i--) {
                    file = imageFiles[i];
                    String imagePath = file.getAbsolutePath();
                    if (isSupportedImage(imagePath)) {
                        imagesList.add(imagePath);
                    }
                }
            } else 
            {
                Toast.makeText(context, "Auto Sharingan Uchiha Eye Changer is empty. No Recent Images!",
                        Toast.LENGTH_LONG).show();
            }
        } else {
        	AlertDialog.Builder bld = new AlertDialog.Builder(context);
        	bld.setTitle("Error!");
        	bld.setMessage(context.getResources().getString(R.string.app_name) +
                    " directory path is not valid! Please set the image directory name");
        	bld.setPositiveButton("OK", null);
        	bld.show();
        }
        return imagesList;
    }

    /**
     * Both API branches then add the app subfolder; only a null public folder or a failed mkdirs
     * falls back to the bare external storage root.
     */
    private File getImageDirectory() {
        File directory = null;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
            directory = Environment.getExternalStorageDirectory();
        } else {
            directory = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES);
        }

        if (directory == null) {
            directory = Environment.getExternalStorageDirectory();
        } else {
            directory = new File(directory, "Auto Sharingan Uchiha Eye Changer");
            if (!directory.exists()) {
                if (!directory.mkdirs()) {
                    directory = Environment.getExternalStorageDirectory();
                }
            }
        }

        return directory;
    }


    /**
     * Entries are lowercase, matched against the lowercased text after the last dot.
     */
    public static final List<String> SUPPORTED_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png");

    private boolean isSupportedImage(String imagePath) {
        if (imagePath != null) {
            // With no dot, lastIndexOf gives -1 and the whole path becomes the extension, so a
            // path like "/x/photo" is rejected; "/x/a.JPG" yields "jpg" after lowercasing and is
            // accepted.
            String extension = imagePath.substring(imagePath.lastIndexOf(".") + 1,
                    imagePath.length());
            if (extension != null) {
                return SUPPORTED_EXTENSIONS.contains(extension.toLowerCase(Locale.getDefault()));
            }
        }
        return false;
    }

    /**
     * The context must be an Activity; otherwise the cast throws ClassCastException.
     */
    public float getScreenWidth() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(
                displaymetrics);
        return displaymetrics.widthPixels;
    }

    public static RectF calculateFitRect(int imageWidth, int imageHeight, int frameWidth, int frameHeight) {
        float finalWidth = 0, finalHeight = 0;
        float left = 0.0f, top = 0.0f;
        // The smaller of the two scale factors wins, so the image fits inside the frame and is
        // centred along the other axis. Example: a 400x200 image in a 300x300 frame compares 1.5
        // with 0.75 and takes the else branch. That gives height 200*300/400 = 150 and top 75, so
        // the rect is (0, 75, 300, 225).
        if ((float) frameHeight / imageHeight <= (float) frameWidth / imageWidth) {
            finalHeight = frameHeight;
            // The products and quotients here use integer arithmetic before being stored as
            // floats, so fractional pixels are truncated.
            finalWidth = imageWidth * frameHeight / imageHeight;
            left = frameWidth / 2 - finalWidth / 2;
        } else {
            finalHeight = imageHeight * frameWidth / imageWidth;
            finalWidth = frameWidth;
            top = frameHeight / 2 - finalHeight / 2;
        }
        return new RectF(left, top, finalWidth + left, finalHeight + top);
    }
}
