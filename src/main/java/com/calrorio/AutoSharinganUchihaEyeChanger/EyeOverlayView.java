/*
 * Overlays replacement eye images on a photo in a zoomable image view and saves the composite as a
 * JPEG. Each eye is a float array read as centre x, centre y and radius in image pixels. loadEyes
 * builds a 300x300 eye bitmap, either from an asset or as a drawn coloured ring, plus a matrix
 * that places it over that circle. onDraw and getfinalResult lazily build a cached mask per eye by
 * clipping the eye to an outline path from the shared EditorState singleton, then draw it with an
 * adjustable-alpha paint. saveImage asks for confirmation, composes the output from the displayed
 * drawable or from the reloaded source file, and hands it to SaveImageTask, which writes it off
 * the UI thread and then opens the save screen.
 */
package com.calrorio.AutoSharinganUchihaEyeChanger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Toast;

import com.example.util.BitmapUtils;
import com.example.util.EditorState;
import com.google.android.gms.ads.InterstitialAd;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EyeOverlayView extends ImageViewTouch{
    /**
     * Index 0 and 1 are the eye centre and index 2 the radius, all in image pixels; every matrix
     * and mask below is sized from these three values.
     */
    private float[] leftEyeRect;
    private float[] rightEyeRect;

    /**
     * A null eye bitmap makes every draw and save step skip that eye.
     */
    private Bitmap leftEyeBitmap;
    private Bitmap rightEyeBitmap;

    /**
     * Hold asset file names when the matching type is 0 and colour strings otherwise.
     */
    private String leftEyeName;
    private String rightEyeName;

    private Paint circlePaint;
    private Paint maskPaint;

    /**
     * Cached clipped eye images in the 300x300 mask grid; null means the next onDraw or
     * getfinalResult rebuilds them from the current path.
     */
    private Bitmap leftMaskBitmap;
    private Bitmap rightMaskBitmap;

    /**
     * Map the 300x300 eye and mask bitmaps into image pixel space; rebuilt on every loadEyes call.
     */
    Matrix leftMatrix;
    Matrix rightMatrix;

    private int mode = 3; // 1=left, 2=right, 3=both
    int saveCount = 3;

    /**
     * Type 0 loads the name as an asset under eyes/; any other value parses the name as a colour.
     */
    int leftType = 0;
    int rightType = 0;

    private int leftColor = Color.RED;
    private int rightColor = Color.GREEN;

    /**
     * Scratch value shared by two methods with opposite meanings: renderEyeMask stores mask size
     * over diameter, loadEyes stores diameter over eye width.
     */
    private float scale;

    /**
     * Filled in by saveImage before the dialog opens and read later by SaveImageTask, so a task
     * always writes to the last chosen path.
     */
    public String savedPath = null;

    /**
     * While true, onDraw skips both overlays so the unedited photo shows.
     */
    private boolean compareHidden=false;
    /**
     * Remembered so the file-based save path and compare toggling can reapply the effect.
     */
    private boolean grayscale=false;

    public EyeOverlayView(Context context, Bitmap bitmap, float[] leftEyeRect, float[] rightEyeRect, String eyeName) {
        this(context,null,bitmap,leftEyeRect,rightEyeRect,eyeName);
    }

    /**
     * Both eyes start with the same name and type 0, so both load from assets.
     */
    public EyeOverlayView(Context context, AttributeSet set, Bitmap bitmap, float[] leftEyeRect, float[] rightEyeRect, String eyeName) {
        super(context,set);

        setImageBitmap(bitmap);

        this.leftEyeRect = leftEyeRect;
        this.rightEyeRect = rightEyeRect;

        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        // Alpha 75 of 255 starts the overlay at about 29% opacity; setEyeAlpha changes it later.
        maskPaint.setAlpha(75);

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(Color.RED);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setFilterBitmap(true);
        circlePaint.setAlpha(255);


        leftMatrix = new Matrix();
        rightMatrix = new Matrix();

        // Must run after the matrices exist, because loadEyes resets them.
        loadEyes(eyeName, eyeName);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The image view matrix is concatenated so eye drawing in image pixel coordinates follows
        // zoom and pan; save and restore keep that transform from leaking into later drawing.
        if (leftEyeBitmap != null&&!compareHidden) {
            canvas.save();
            canvas.concat(getImageViewMatrix());
            if (leftMaskBitmap != null) {
                canvas.drawBitmap(leftMaskBitmap, leftMatrix, maskPaint);
            } else {
                // Built lazily on the UI thread the first time after loadEyes clears the cache;
                // the primary path outlines the left eye.
                leftMaskBitmap = renderEyeMask(EditorState.getInstance().getPrimaryPath(), leftEyeBitmap, leftEyeRect);
                canvas.drawBitmap(leftMaskBitmap, leftMatrix, maskPaint);
            }
            canvas.restore();
        }

        if (rightEyeBitmap != null&&!compareHidden) {
            canvas.save();
            canvas.concat(getImageViewMatrix());
            if (rightMaskBitmap != null) {
                canvas.drawBitmap(rightMaskBitmap, rightMatrix, maskPaint);
            } else {
                // The secondary path outlines the right eye, mirroring the left branch.
                rightMaskBitmap = renderEyeMask(EditorState.getInstance().getSecondaryPath(), rightEyeBitmap, rightEyeRect);
                canvas.drawBitmap(rightMaskBitmap, rightMatrix, maskPaint);
            }

            canvas.restore();
        }

    }

    /**
     * Fills the path in an empty layer, uses DST_IN to keep eye pixels only inside it, then uses
     * DST_IN again on a fresh eye copy with the blurred clipped result as alpha. Example: eyeRect
     * {500, 400, 50} translates by (-450, -350), moving the square corner to the origin, then
     * scales by 300/100 = 3 so the 100-pixel square fills the mask.
     */
    private Bitmap renderEyeMask(Path path, Bitmap eyeBitmap, float[] eyeRect){
        Bitmap workBitmap, maskBitmap;

        maskBitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        // A second blank, mutable layer of the same size, used to hold the hard-clipped eye.
        workBitmap = maskBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(maskBitmap);

        Path localPath = new Path(path);
        // With even-odd filling, overlapping subpaths alternate between inside and outside instead
        // of all filling.
        localPath.setFillType(Path.FillType.EVEN_ODD);

        RectF rectF = new RectF();
        localPath.computeBounds(rectF, true);

        scale = maskBitmap.getWidth() / (eyeRect[2] * 2);
        Matrix matrix = new Matrix();
        matrix.reset();
        // postTranslate runs before postScale, so the offset is applied in image pixels and only
        // then enlarged.
        matrix.postTranslate(  (-eyeRect[0] + eyeRect[2]), (-eyeRect[1] + eyeRect[2]));
        matrix.postScale(scale, scale);

        localPath.transform(matrix);
        localPath.computeBounds(rectF, true);

        maskBitmap.eraseColor(Color.TRANSPARENT);
        workBitmap.eraseColor(Color.TRANSPARENT);
        canvas.setBitmap(maskBitmap);

        circlePaint.setXfermode(null);
        // Only the alpha of this fill matters under the later DST_IN, so the colour left on
        // circlePaint by loadEyes does no harm.
        canvas.drawPath(localPath, circlePaint);

        canvas.setBitmap(workBitmap);
        // Drawn unscaled at the origin, so the eye matches the path only when its bitmap uses the
        // 300x300 grid, as the drawn colour rings do.
        canvas.drawBitmap(eyeBitmap, 0, 0, circlePaint);
        circlePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // DST_IN keeps the eye's pixels weighted by the path layer's alpha, which cuts the eye to
        // the outline.
        canvas.drawBitmap(maskBitmap, 0, 0, circlePaint);

        circlePaint.setXfermode(null);
        maskBitmap.eraseColor(Color.TRANSPARENT);
        canvas.setBitmap(maskBitmap);
        canvas.drawBitmap(eyeBitmap, 0, 0, circlePaint);
        circlePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // The alpha of BitmapUtils.blur(workBitmap, 10) becomes the final cut, so the eye keeps
        // only the pixels where that bitmap is opaque.
        canvas.drawBitmap(BitmapUtils.blur(workBitmap, 10), 0, 0, circlePaint);
        // circlePaint is shared with loadEyes and getfinalResult, so its transfer mode is reset
        // before returning.
        circlePaint.setXfermode(null);
        return maskBitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /**
     * A null name leaves that eye's bitmap and cache unchanged, which lets applyEyes reload one
     * eye at a time.
     */
    private void loadEyes(String leftEyeName, String rightEyeName) {
        Canvas canvas = new Canvas();
        if (leftEyeName != null) {
            if (leftType == 0) {
                leftEyeBitmap = loadAsset("eyes/" + leftEyeName);
            } else {
                // Color.parseColor throws IllegalArgumentException for an unrecognised string, and
                // nothing here catches it.
                leftColor = Color.parseColor(leftEyeName);
                leftEyeBitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
                canvas.setBitmap(leftEyeBitmap);
                circlePaint.setColor(leftColor);
                circlePaint.setXfermode(null);
                // Radius 150 fills the 300x300 bitmap; the blurred CLEAR circle of radius 55 then
                // punches a soft-edged hole in the centre, leaving a coloured ring.
                canvas.drawCircle(leftEyeBitmap.getWidth() / 2, leftEyeBitmap.getHeight() / 2, 150, circlePaint);
                circlePaint.setMaskFilter(new BlurMaskFilter(12, BlurMaskFilter.Blur.NORMAL));
                circlePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                canvas.drawCircle(leftEyeBitmap.getWidth() / 2, leftEyeBitmap.getHeight() / 2, 55, circlePaint);
                circlePaint.setMaskFilter(null);
            }
            // Clears the cache so the next draw rebuilds the mask from the new eye.
            leftMaskBitmap = null;
        }


        if (rightEyeName != null) {
            if (rightType == 0) {
                rightEyeBitmap = loadAsset("eyes/" + rightEyeName);
            } else {
                rightColor = Color.parseColor(rightEyeName);
                rightEyeBitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
                canvas.setBitmap(rightEyeBitmap);
                circlePaint.setColor(rightColor);
                circlePaint.setXfermode(null);
                canvas.drawCircle(rightEyeBitmap.getWidth() / 2, rightEyeBitmap.getHeight() / 2, 150, circlePaint);
                circlePaint.setMaskFilter(new BlurMaskFilter(12, BlurMaskFilter.Blur.NORMAL));
                circlePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                canvas.drawCircle(rightEyeBitmap.getWidth() / 2, rightEyeBitmap.getHeight() / 2, 55, circlePaint);
                circlePaint.setMaskFilter(null);
            }
            rightMaskBitmap = null;
        }

        if (leftEyeBitmap != null) {
            // Example: radius 50 over a 300-pixel eye gives scale 100/300; the translate then
            // moves the scaled square to (cx - 50, cy - 50), the reverse of renderEyeMask.
            scale = (leftEyeRect[2] * 2) / leftEyeBitmap.getWidth();

            leftMatrix.reset();
            leftMatrix.postScale(scale, scale);
            leftMatrix.postTranslate(leftEyeRect[0] - leftEyeRect[2], leftEyeRect[1] - leftEyeRect[2]);
        }

        if (rightEyeBitmap != null) {
            scale = (rightEyeRect[2] * 2) / rightEyeBitmap.getWidth();

            rightMatrix.reset();
            rightMatrix.postScale(scale, scale);
            rightMatrix.postTranslate(rightEyeRect[0] - rightEyeRect[2], rightEyeRect[1] - rightEyeRect[2]);

        }

        // Forces onDraw, which rebuilds any cleared mask.
        invalidate();
    }

    /**
     * The current mode decides which eye gets the new type; applyEyes then ignores the name for
     * the eye that is not selected.
     */
    public void setEyes(int type, String leftEyeName, String rightEyeName) {
        if (mode == 1) {
            leftType = type;
        } else if (mode == 2) {
            rightType = type;
        } else {
            rightType = type;
            leftType = type;
        }
        applyEyes(mode, leftEyeName, rightEyeName);
    }

    private void applyEyes(int mode, String leftEyeName, String rightEyeName) {
        if (mode == 1) {
            this.leftEyeName = leftEyeName;
            loadEyes(this.leftEyeName, null);
        } else if (mode == 2) {
            this.rightEyeName = rightEyeName;
            loadEyes(null, this.rightEyeName);
        } else {
            this.leftEyeName = leftEyeName;
            this.rightEyeName = rightEyeName;
            loadEyes(this.leftEyeName, this.rightEyeName);
        }
    }

    /**
     * If the asset cannot be opened, the error is printed, the stream stays null, and whatever
     * decodeStream returns for it is passed back.
     */
    private Bitmap loadAsset(String assetPath) {
        AssetManager assetManager = getContext().getAssets();
        InputStream istr = null;
        try {
            istr = assetManager.open(assetPath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Bitmap bitmap = BitmapFactory.decodeStream(istr);
        try {
            if (istr != null) istr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Takes a value from 0 to 255; the same paint is used on screen and in both save paths.
     */
    public void setEyeAlpha(int progress) {
        maskPaint.setAlpha(progress);
        invalidate();
    }

    /**
     * Only affects later setEyes calls; already loaded eyes are unchanged.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }
    public void setGrayscale(boolean grayscale){
        this.grayscale=grayscale;
        applyGrayscale(grayscale);
    }

    /**
     * Zero saturation filters only the on-screen view; saved images get their grayscale from the
     * save code.
     */
    private void applyGrayscale(boolean apply){
        if(apply){
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0);
            setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        }else {
            setColorFilter(null);
        }
    }



    public void saveImage(final InterstitialAd interstitial, final String path, final boolean openFromFile) {
        File sdCard;
        // Below Froyo there is no public Pictures directory, so the folder goes directly under
        // external storage.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            sdCard = new File(Environment.getExternalStorageDirectory().toString() + "/Auto Sharingan Uchiha Eye Changer");
        } else {
            sdCard = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES).toString() + "/Auto Sharingan Uchiha Eye Changer");
        }
        if (!sdCard.exists()) {
            sdCard.mkdirs();
        }

        // Names files by the second of saving, so two saves within the same second share a path.
        SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        try {
            Date now = new Date();
            savedPath=sdCard.getAbsolutePath() + "/" + format.format(now) + ".jpg";
        }catch (Exception e){}

        new AlertDialog.Builder(getContext())
                .setTitle(getResources().getString(R.string.save)+"?")
                .setMessage("Your Image will Save to: "+savedPath)
                .setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Without a source file, the output is captured from the displayed
                        // drawable at its intrinsic size.
                        if (!openFromFile) {
                            new SaveImageTask(interstitial, getfinalResult()).execute();
                        } else {
                            File file = new File(path);
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            // The file is reloaded at full resolution so the saved image is not
                            // limited to the displayed bitmap's size.
                            Bitmap originalBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                            Bitmap mutableBitmap;
                            try {
                                ExifInterface exif = new ExifInterface(path);
                                int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                                Log.d("EXIF", "Exif: " + exifOrientation);

                                Matrix matrix = new Matrix();
                                // Only the three pure rotations are undone; other EXIF
                                // orientations are saved as decoded.
                                if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                                    matrix.postRotate(90);
                                    Log.d("EXIF", "Exif: " + exifOrientation);
                                } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                                    matrix.postRotate(180);
                                    Log.d("EXIF", "Exif: " + exifOrientation);
                                } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                                    matrix.postRotate(270);
                                    Log.d("EXIF", "Exif: " + exifOrientation);
                                }

                                originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);

                                mutableBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                            } catch (IOException e) {
                                e.printStackTrace();
                                Toast.makeText(getContext(), R.string.error_loading_img, Toast.LENGTH_LONG).show();
                                return;
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                                Toast.makeText(getContext(), R.string.error_loading_img, Toast.LENGTH_LONG).show();
                                return;
                            }
                            // Ratio of file width to displayed width; for example, a 4000-pixel
                            // file shown as a 1000-pixel drawable gives 4, scaling image-space
                            // paths and matrices up to file pixels.
                            float transform_factor = mutableBitmap.getWidth() / ((float) getDrawable().getIntrinsicWidth());
                            Canvas canvas = new Canvas(mutableBitmap);
                            Paint bmPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            bmPaint.setDither(true);
                            bmPaint.setFilterBitmap(true);
                            if(grayscale){
                                ColorMatrix colorMatrix = new ColorMatrix();
                                colorMatrix.setSaturation(0);
                                bmPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
                            }

                            // Drawing the bitmap onto itself through the filter turns it gray in
                            // place.
                            canvas.drawBitmap(mutableBitmap, 0, 0, bmPaint);

                            // These eyes are clipped directly to the paths and are not blurred,
                            // unlike the cached masks used on screen.
                            if (leftEyeBitmap != null) {
                                canvas.save();
                                canvas.scale(transform_factor, transform_factor);
                                EditorState.getInstance().getPrimaryPath().setFillType(Path.FillType.EVEN_ODD);
                                canvas.clipPath(EditorState.getInstance().getPrimaryPath());
                                canvas.drawBitmap(leftEyeBitmap, leftMatrix, maskPaint);
                                canvas.restore();

                                canvas.save();
                                canvas.scale(transform_factor, transform_factor);
                                EditorState.getInstance().getSecondaryPath().setFillType(Path.FillType.EVEN_ODD);
                                canvas.clipPath(EditorState.getInstance().getSecondaryPath());
                                canvas.drawBitmap(rightEyeBitmap, rightMatrix, maskPaint);

                                canvas.restore();
                            }

                            // The task's progress dialog is created here on the UI thread, when
                            // the task is constructed.
                            new SaveImageTask(interstitial, mutableBitmap).execute();

                        }

                    }})
                .setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .create()
                .show();
    }

    /**
     * Works in image pixel space, so the eye matrices apply without the view matrix; the current
     * drawable must be a FastBitmapDrawable or the cast fails.
     */
    public Bitmap getfinalResult() {

        setDrawingCacheEnabled(true);
        buildDrawingCache();

        final Bitmap capturedBitmap = Bitmap.createBitmap(getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(capturedBitmap);
        // The base photo is drawn at its intrinsic size, which matches the eye arrays' coordinate
        // space.
        canvas.drawBitmap(((FastBitmapDrawable) getDrawable()).getBitmap(), 0, 0, circlePaint);

        if (leftEyeBitmap != null) {
            if (leftMaskBitmap != null) {
                canvas.drawBitmap(leftMaskBitmap, leftMatrix, maskPaint);
            } else {
                leftMaskBitmap = renderEyeMask(EditorState.getInstance().getPrimaryPath(), leftEyeBitmap, leftEyeRect);
                canvas.drawBitmap(leftMaskBitmap, leftMatrix, maskPaint);
            }
        }

        if (rightEyeBitmap != null) {
            if (rightMaskBitmap != null) {
                canvas.drawBitmap(rightMaskBitmap, rightMatrix, maskPaint);
            } else {
                rightMaskBitmap = renderEyeMask(EditorState.getInstance().getSecondaryPath(), rightEyeBitmap, rightEyeRect);
                canvas.drawBitmap(rightMaskBitmap, rightMatrix, maskPaint);
            }
        }
        return capturedBitmap;
    }

    /**
     * While comparing, a grayscale effect is lifted so the original colours show, then reapplied
     * when comparing ends.
     */
    public void setEnableCompare(boolean enable) {
        if(grayscale){
            applyGrayscale(!enable);
        }
        compareHidden=enable;
        invalidate();

    }

    /**
     * Writes one bitmap to savedPath off the UI thread, then reports back and navigates on the UI
     * thread.
     */
    class SaveImageTask extends AsyncTask<Void, Void, Void> {


        Bitmap bitmap = null;
        boolean saved = false;
        private ProgressDialog progressDialog = ProgressDialog.show(getContext(),
                getResources().getString(R.string.img_saving),
                getResources().getString(R.string.please_wait), true);
        InterstitialAd interstitial;

        public SaveImageTask(InterstitialAd interstitial, Bitmap bitmap) {
            this.interstitial = interstitial;
            this.bitmap = bitmap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (bitmap != null) {
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(savedPath);
                    // JPEG at quality 90; saved stays false if compression or opening the file
                    // fails, which suppresses the success path.
                    saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);

                    // The bitmap is recycled once written, so it must not be reused after the task
                    // runs.
                    bitmap.recycle();
                    bitmap = null;
                    System.gc();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        out.close();
                    } catch (Throwable ignore) {
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The progress dialog is dismissed whether or not the save succeeded.
            if (progressDialog != null)
                if (progressDialog.isShowing()) progressDialog.dismiss();
            if (saved) {
                // Lets the media scanner index the new file so galleries can show it.
                scanMedia(savedPath);
                Toast.makeText(getContext(),
                        getResources().getString(R.string.your_pic_has_saved_to),
                        Toast.LENGTH_LONG).show();
                Intent intent = new Intent(getContext(), SaveActivity.class);
                // SaveActivity receives the file path under the "ImageUri" key.
                intent.putExtra("ImageUri", savedPath);
                getContext().startActivity(intent);
                ((Activity)getContext()).overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

                // The interstitial is shown only if it has finished loading; otherwise it is
                // skipped without waiting.
                if (interstitial != null && interstitial.isLoaded()) {
                    interstitial.show();
                }
            }
        }
    }

    private void scanMedia(String path) {
        // Passing null MIME types lets the scanner infer the type from the file.
        MediaScannerConnection.scanFile(getContext(), new String[]{path}, null, null);

    }

}
