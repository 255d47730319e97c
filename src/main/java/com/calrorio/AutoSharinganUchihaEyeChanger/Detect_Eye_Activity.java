/*
 * Loads the image named by the IMAGE_PATH extra, finds faces in it and shows an eye overlay the
 * user can go on from. onCreate takes the path from the intent extras, or from the saved state if
 * those lack it, and starts DetectImageTask; with no path the screen finishes. The task shows the
 * progress dialog and then works on a worker thread: it decodes a downsampled copy, stores the
 * sample size and maximum size in EditorState, builds eyeView and feeds it the face results. Back
 * on the main thread the overlay is added to the frame and the next button is enabled. Next then
 * passes imagePath on to the overlay.
 */
package com.calrorio.AutoSharinganUchihaEyeChanger;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.example.util.BitmapUtils;
import com.example.util.EditorState;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;

import java.io.IOException;

public class Detect_Eye_Activity extends Activity implements View.OnClickListener{

	/**
	 * Created on first use by showProgressDialog and reused after that; it is dismissed when the
	 * image task finishes and again in onDestroy if it is still showing.
	 */
	private ProgressDialog progressDialog;
	
	private BitmapUtils imageHelper;
	/**
	 * Built on the worker thread inside decodeEyeImage and null until then, which is why onClick
	 * checks it before use.
	 */
	private EyeOverlayView2 eyeView;
	
	private String imagePath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.markeye);
		
		
		Tracker t = ((Analytics) getApplication()).getTracker();
		t.setScreenName("Detect_Eye_Activity");
		t.send(new HitBuilders.ScreenViewBuilder().build());
	
		// One reporter is set for the app, so screens made again add none.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionReporter))
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(t, Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext()));
		
		
		AdView adView = (AdView) findViewById(R.id.adView);
		// The banner is hidden on this screen rather than loaded.
		adView.setVisibility(View.GONE);
		
		 // Next stays disabled until showLoadedImage has a decoded bitmap and an overlay to act
		 // on.
		 findViewById(R.id.next).setEnabled(false);
		 
		imageHelper = new BitmapUtils(getApplicationContext());
		
		
		// Extras take priority. The saved state is read only when there are no extras, or when the
		// extras hold a null or empty path.
		Bundle b = getIntent().getExtras();
		if (b == null) {
			imagePath = savedInstanceState!=null ? savedInstanceState.getString("IMAGE_PATH") : null;
		} else {
			imagePath =  b.getString("IMAGE_PATH");
			if ((imagePath == null || imagePath.equals("")) && savedInstanceState != null) {
				imagePath = savedInstanceState.getString("IMAGE_PATH");
			}
		}
		
		
		if(imagePath != null) {
		new DetectImageTask(true, imagePath).execute(imagePath);
		}else{
			this.finish();
		}
		
		findViewById(R.id.next).setOnClickListener(this);
		
		
	}

	
/**
 * Builds the non-cancelable dialog once and shows that same instance on every call, so repeated
 * calls reuse one dialog.
 */
private void showProgressDialog() {
		
		if(progressDialog == null) {
			
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Loading. Please wait...");
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);
				
		}
		
		progressDialog.show();
		
		
	}

@Override
public void onClick(View v) {
	// Routes taps by view id: hint opens help, next hands the image path to the overlay once it
	// exists, and back behaves like the system back key.
	switch(v.getId()) {
	case R.id.hint:
		showHelpDialog();
		break;
	case R.id.next:
		if(eyeView != null) {
			eyeView.openSelectEyeLash(imagePath);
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

	/**
	 * Builds a new title-less dialog from the help layout on each call; its close view dismisses
	 * it.
	 */
	protected void showHelpDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.help_detect_eye);
	
		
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
		// Dismissing here keeps a dialog that is still showing from outliving the activity window,
		// for example when the screen closes mid-load.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Applies the right-side slide animations to the transition started by the finish in
		// super.onBackPressed.
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	
	/**
	 * Decodes the first path given to execute on a worker thread. It hands the bitmap, or null on
	 * failure, to showLoadedImage on the main thread.
	 */
	class DetectImageTask extends AsyncTask<String, Void, Bitmap> {
		public String imagePath;
		
		public DetectImageTask(boolean isFilePath, String imagePath) {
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
		 * Decodes in two passes: a bounds-only pass reads the size, the sample factor is derived
		 * from it and the maximum size, and then the real decode runs. Returns null for a null
		 * path, a failed size lookup, out of memory, or an Exif or resize failure.
		 */
		public Bitmap decodeEyeImage(String filePath) {
			
			Bitmap bitmap =null;
			if(filePath!=null) {
				Log.e("FILE_PATH", filePath);
				BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

				// With inJustDecodeBounds set, decodeFile allocates no pixels and only fills
				// outWidth and outHeight, which calculateInSampleSize reads.
				bitmapOptions.inJustDecodeBounds = true;

				BitmapFactory.decodeFile(filePath, bitmapOptions);
				int max_size = 0;
				try {
					max_size = imageHelper.getMaxImageSize(Detect_Eye_Activity.this);

					bitmapOptions.inSampleSize = imageHelper.calculateInSampleSize(bitmapOptions, max_size, max_size);
					// SelectEyeLashActivity reads these two values back, so it can decode the same
					// file to the same size without measuring it again.
					EditorState.getInstance().setDecodeSizes(bitmapOptions.inSampleSize, max_size);

				} catch(NullPointerException e) {
					return bitmap;
				}


				// The same options object is switched to a real decode and still carries the
				// sample size computed above.
				bitmapOptions.inJustDecodeBounds = false;
				bitmapOptions.inDither = false;
				bitmapOptions.inPurgeable = true;
				bitmapOptions.inInputShareable = true;
				bitmapOptions.inTempStorage = new byte[16 * 1024];

			
				try {
					bitmap = BitmapFactory.decodeFile(filePath, bitmapOptions);
					
				} catch(OutOfMemoryError oom) {
					// OutOfMemoryError is an Error, not an Exception, so it needs its own catch;
					// bitmap is still null here, so the caller sees a failure.
					oom.printStackTrace();
					return bitmap;
				}
				
				try {


					ExifInterface exif = new ExifInterface(filePath);

					// An image with no orientation tag reads as ORIENTATION_UNDEFINED, and that
					// value is passed through to resizeBitmap unchanged.
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

					bitmap = imageHelper.resizeBitmap(bitmap, max_size, max_size, orientation);
				
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				} catch (NullPointerException e) {
					e.printStackTrace();
					return null;
				}

				

				

				// The overlay is created before detection so the face results below can be fed
				// into it.
				eyeView = new EyeOverlayView2(Detect_Eye_Activity.this, bitmap);


				// Tracking is turned off because only a single still frame is analysed.
				FaceDetector faceDetector = new FaceDetector.Builder(Detect_Eye_Activity.this.getApplicationContext())
				.setTrackingEnabled(false)
				.setLandmarkType(1)
				.build();
				Frame frame = new Frame.Builder()
				.setBitmap(bitmap)
				.build();

				SparseArray<Face> faces = faceDetector.detect(frame);
				// The detector is released right after this one detect call because it is not
				// reused.
				faceDetector.release();
				// With several faces, all go to the overlay. With one face, only its eye
				// landmarks are used. With none, the overlay gets no points.
				if(faces.size()>1){
					eyeView.setEyeFaces(faces);
				}else if(faces.size()>0){
					// An eye the face lacks stays null, and then the overlay keeps its default
					// markers.
					PointF left = null;
					PointF right = null;
					// Only the first entry is read; valueAt indexes by position in the sparse
					// array, not by face id.
					Face face = faces.valueAt(0);

					// the left eye landmark goes to left, the right eye landmark to right
					for (Landmark landmark : face.getLandmarks()) {
						if (landmark.getType() == Landmark.LEFT_EYE) {
							left = landmark.getPosition();
						} else if (landmark.getType() == Landmark.RIGHT_EYE) {
							right = landmark.getPosition();
						}
					}
					eyeView.setEyePoints(left, right);
				}
				

				
				

			}
			// A null path skips the whole block and returns null. A bitmap is returned here
			// whether or not any face was found.
			return bitmap;
			
		}

		
		/**
		 * Runs on the main thread and first hides the dialog. On success it attaches the overlay
		 * and enables next; on failure it shows the loading error and closes the screen.
		 */
		protected void showLoadedImage(Bitmap result) {
			
			super.onPostExecute(result);
		if(progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
			
			if(result != null ) {
				
				Detect_Eye_Activity.this.findViewById(R.id.next).setEnabled(true);
				FrameLayout fl = (FrameLayout) Detect_Eye_Activity.this.findViewById(R.id.fl_selectEye);
				// eyeView is non-null here, because the only path that returns a bitmap creates
				// the overlay first.
				fl.addView(eyeView);
				
			
			}
			else {
				Toast.makeText(Detect_Eye_Activity.this.getApplicationContext(), getResources().getString(R.string.error_loading_img), Toast.LENGTH_LONG).show();
				Detect_Eye_Activity.this.finish();
			}	
			}

	}

}
