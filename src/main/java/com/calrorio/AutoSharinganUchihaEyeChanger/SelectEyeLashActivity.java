/*
 * Shows the chosen image again under an eyelash editor overlay and works through one eye at a
 * time, with the title first naming the left eye. onCreate resolves IMAGE_PATH from the extras or
 * the saved state and starts LoadEyeImageTask. The task decodes using the sample size and maximum
 * size that EditorState holds, and measures the file itself only when no size is stored. Once the
 * image is loaded, setupEditor adds EyeOverlayView3 to the frame, seeds it with the leftEye and
 * rightEye float arrays from the intent and wires the next button. Back while eyeSide is R
 * restarts the screen instead of leaving it.
 */
package com.calrorio.AutoSharinganUchihaEyeChanger;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.util.BitmapUtils;
import com.example.util.EditorState;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;

    public class SelectEyeLashActivity extends Activity implements View.OnClickListener {
        private BitmapUtils imageHelper;
        /**
         * Created in setupEditor once the image has loaded and null before that, which onClick and
         * onBackPressed both check.
         */
        private EyeOverlayView3 eyeEditorView;
        private String imagePath;
        private ProgressDialog progressDialog;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.markeye);

            Tracker t = ((Analytics) getApplication()).getTracker();
            t.setScreenName("SelectEyeLashActivity");
            t.send(new HitBuilders.ScreenViewBuilder().build());

            AdView adView = (AdView) findViewById(R.id.adView);
            // The banner is loaded on this screen, whereas the detection screen hides it.
            AdRequest adRequest = new AdRequest.Builder().build();

            adView.loadAd(adRequest);

            imageHelper = new BitmapUtils(this);

            // The lookup matches the detection screen: extras first, then the saved state when the
            // extras are missing or carry a null or empty path.
            Bundle b = getIntent().getExtras();
            if (b == null) {
                imagePath = savedInstanceState != null ? savedInstanceState.getString("IMAGE_PATH") : null;
            } else {
                imagePath = b.getString("IMAGE_PATH");
                if ((imagePath == null || imagePath.equals("")) && savedInstanceState != null) {
                    imagePath = savedInstanceState.getString("IMAGE_PATH");
                }
            }

            if (imagePath != null) {
                new LoadEyeImageTask(true, imagePath).execute(imagePath);
            } else {
                this.finish();
            }

        }

        /**
         * Adds a view to the hierarchy, so it has to run on the main thread; it is called only
         * from showLoadedImage on success. The next listener is attached here, after the editor
         * exists, and not in onCreate.
         */
        private void setupEditor(Bitmap sourceBitmap) {
            ((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.left_eye) + " : "
                    + getResources().getString(R.string.adjust_lines));

            eyeEditorView = new EyeOverlayView3(this, sourceBitmap);
            FrameLayout fl = (FrameLayout) findViewById(R.id.fl_selectEye);
            fl.addView(eyeEditorView);

            // With no extras, setAnchorPoints is not called at all.
            float[] leftEye, rightEye = null;
            Bundle b = getIntent().getExtras();
            if (b != null) {

                // getFloatArray gives null for a missing key, and that null is passed on as it is.
                leftEye = b.getFloatArray("leftEye");
                rightEye = b.getFloatArray("rightEye");
                Log.d("abcd", "leftEye: " + leftEye);
                Log.d("abcd", "rightEye: " + rightEye);

                eyeEditorView.setAnchorPoints(leftEye, rightEye);
            }
            findViewById(R.id.next).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.hint:
                    showHelpDialog();
                    break;
                case R.id.next:
                    if (eyeEditorView != null) {
                        // confirmEye receives the path on every tap. After the first tap the title
                        // names the right eye, and this code does not change it again.
                        eyeEditorView.confirmEye(imagePath);
                        ((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.right_eye)
                                + " : " + getResources().getString(R.string.adjust_lines));
                    }
                    break;
                case R.id.back_btn:
                    onBackPressed();
                    break;
            }

        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
        }

        protected void showHelpDialog() {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.help_lay);

            View close = dialog.findViewById(R.id.close);
            close.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

        @Override
        protected void onDestroy() {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            super.onDestroy();
        }

        @Override
        public void onBackPressed() {

            // When the overlay's eyeSide equals R, back reloads the screen from its first step
            // instead of leaving it.
            if (eyeEditorView != null && eyeEditorView.eyeSide.equals("R")) {

                restartActivity();
            } else {
                super.onBackPressed();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            }
        }

        /**
         * Reuses the launching intent, so the new instance gets the same path and eye arrays.
         * Finishing this instance means back from the new one does not return here.
         */
        private void restartActivity() {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }

        private void showProgressDialog() {

            if (progressDialog == null) {

                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Loading. Please wait...");
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(false);

            }

            progressDialog.show();
        }

        class LoadEyeImageTask extends AsyncTask<String, Void, Bitmap> {
            public String imagePath;

            public LoadEyeImageTask(boolean isFilePath, String imagePath) {
                this.imagePath = imagePath;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                showProgressDialog();
            }

            @Override
            protected Bitmap doInBackground(String... paths) {
                return loadFirstPath(paths);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                showLoadedImage(result);

            }

            protected Bitmap loadFirstPath(String... paths) {
                return decodeEyeImage(paths[0]);
            }

            /**
             * Returns null for a null path, a failed size lookup, out of memory, or an Exif or
             * resize failure; otherwise it returns the resized bitmap.
             */
            public Bitmap decodeEyeImage(String filePath) {

                Bitmap bitmap = null;

                if (filePath != null) {
                    Log.e("FILE_PATH", filePath);
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

                    bitmapOptions.inJustDecodeBounds = true;

                    int max_size = 0;

                    // The values are read in the order setDecodeSizes received them in
                    // Detect_Eye_Activity: sample size at index 0, maximum size at index 1. This
                    // makes the decode match that screen's size without a bounds pass.
                    max_size = EditorState.getInstance().getDecodeSizes()[1];
                    bitmapOptions.inSampleSize = EditorState.getInstance().getDecodeSizes()[0];

                    // no stored size yet: measure the image and compute the sampling
                    if (max_size <= 0) {
                        // The bounds pass runs only in this branch; when sizes are stored, the
                        // file is read just once.
                        BitmapFactory.decodeFile(filePath, bitmapOptions);

                        try {
                            max_size = imageHelper.getMaxImageSize(SelectEyeLashActivity.this);

                            bitmapOptions.inSampleSize = imageHelper.calculateInSampleSize(bitmapOptions,
                                    max_size, max_size);

                        } catch (NullPointerException e) {
                            return bitmap;
                        }
                    }

                    // Cleared in both branches, so the decode below produces pixels even when the
                    // bounds pass was skipped.
                    bitmapOptions.inJustDecodeBounds = false;
                    bitmapOptions.inDither = false;
                    bitmapOptions.inPurgeable = true;
                    bitmapOptions.inInputShareable = true;
                    bitmapOptions.inTempStorage = new byte[16 * 1024];

                    try {
                        bitmap = BitmapFactory.decodeFile(filePath, bitmapOptions);

                    } catch (OutOfMemoryError oom) {
                        oom.printStackTrace();
                        return null;
                    }

                    try {
                        ExifInterface exif = new ExifInterface(filePath);

                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_UNDEFINED);

                        // max_size limits both sides, the same limit that chose the sample size.
                        bitmap = imageHelper.resizeBitmap(bitmap, max_size, max_size, orientation);

                    } catch (IOException e) {
                        e.printStackTrace();
                        // Unlike in the detection task, these failures fall through to the final
                        // return, which still yields null.
                        bitmap = null;
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        bitmap = null;
                    }
                }

                return bitmap;
            }

            /**
             * Hides the dialog first. It then either builds the editor from the bitmap, or shows
             * the loading error and closes the screen.
             */
            protected void showLoadedImage(Bitmap result) {
                super.onPostExecute(result);
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                if (result != null) {
                    setupEditor(result);
                } else {
                    Toast.makeText(SelectEyeLashActivity.this.getApplicationContext(),
                            getResources().getString(R.string.error_loading_img), Toast.LENGTH_LONG).show();
                    SelectEyeLashActivity.this.finish();
                }
            }

        }

    }
