/*
 * Shows recently used images in a two-column grid and opens a tapped image in a dialog with a
 * share button. onCreate sizes the columns from the screen width and fills the adapter from
 * ImageFileHelper.getRecentImages. A tap loads a thumbnail for instant display and passes it to
 * showImageDialog. That method starts an AsyncTask which decodes a larger copy, fits it inside 612
 * by 816 and applies the Exif rotation. It then swaps the result into the dialog's ImageView. The
 * path string from the list is wrapped in a Uri and read back with toString for both decoding and
 * sharing.
 */
package com.calrorio.AutoSharinganUchihaEyeChanger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.util.BitmapUtils;
import com.example.util.ImageFileHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class RecentActivity extends Activity  {

	/**
	 * Replaced in onCreate by the loader's list. The adapter and the click handler share this
	 * list, so grid positions index straight into it.
	 */
	private ArrayList<String> imagePaths = new ArrayList<String>();
	private  GalleryAdapter gridAdapter;
	
	GridView gridView;
	/**
	 * Set by configureGrid, which has to run before the adapter is built because the adapter
	 * receives this width.
	 */
	private int columnWidth;
	private ImageFileHelper recentFilesLoader;
	 /**
	  * Holds the most recently shown image dialog; each tap builds a new one.
	  */
	 AlertDialog imageDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	setContentView(R.layout.activity_recent);
	
	
	Tracker t = ((Analytics) getApplication()).getTracker();
	t.setScreenName("RecentActivity");
	t.send(new HitBuilders.ScreenViewBuilder().build());
	
	gridView = (GridView) findViewById(R.id.gridView1);
	recentFilesLoader = new ImageFileHelper(this);
	
	// Must come before the adapter is created below, since that reads columnWidth.
	configureGrid();
	
	
	imagePaths =  recentFilesLoader.getRecentImages();
	gridAdapter = new GalleryAdapter(this, imagePaths, columnWidth);
	gridView.setAdapter(gridAdapter);
	
	
	gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// A failure while loading the thumbnail or opening the dialog shows the loading error.
			try {
				// The thumbnail appears at once, and the larger decode started inside
				// showImageDialog replaces it when it succeeds.
				Bitmap bm =GalleryAdapter.loadThumbnail( RecentActivity.this.getContentResolver(), imagePaths.get(position));
			 	showImageDialog(bm, Uri.parse(imagePaths.get(position)));
		

			} catch(Exception e) {
				Toast.makeText(RecentActivity.this, R.string.error_loading_img, Toast.LENGTH_LONG).show();
			}
		}

	});
	}
	
	/**
	 * Subtracts three 8dp gaps from the screen width (two outer paddings and one between the
	 * columns) and splits the rest in two. Example: a 1080 px screen at density 3 gives 24 px
	 * padding, w = 1080 - 72 = 1008 and columnWidth = 504.
	 */
	private void configureGrid() {

		float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
		int numColumns = 2;
		float w =   (recentFilesLoader.getScreenWidth() - ((padding * (numColumns + 1))));
		columnWidth = (int) (  w / numColumns);

		gridView.setNumColumns(numColumns);
		gridView.setColumnWidth(columnWidth);
		// NO_STRETCH keeps the exact computed width, so cells match the size handed to the
		// adapter.
		gridView.setStretchMode(GridView.NO_STRETCH);
		gridView.setPadding((int) padding, (int) padding, (int) padding, (int) padding);
		gridView.setHorizontalSpacing((int) padding);
		gridView.setVerticalSpacing((int) padding);
	}

	


	@Override
	public void onBackPressed() {
		super.onBackPressed();

		
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
		}
		else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
		}
	}
	
	
	
	/**
	 * Builds a dialog around the custom layout and shows the given bitmap straight away. It then
	 * asks loadScaledImage to replace that bitmap with a better decode; if starting the task
	 * fails, this is only logged and the thumbnail stays.
	 */
	public void showImageDialog( Bitmap bitmap,final Uri uri) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
 
		// get the layout inflater
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// inflate the custom dialog.xml layout
		View layout = inflater.inflate(R.layout.custom_dialog,
				(ViewGroup) findViewById(R.id.layout_root));
		final ImageView img = (ImageView) layout.findViewById(R.id.fullimage);
		ImageButton shareButton = (ImageButton) layout.findViewById(R.id.share);
		
		 img.setImageBitmap(bitmap); 
		 try {
		 	loadScaledImage(img,uri.toString());
			} catch(Exception e){
			  e.printStackTrace();  
		}  
	
		shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				 // The stored path is wrapped as a file URI under EXTRA_STREAM, so the receiving
				 // app gets the same file the dialog shows.
				 Intent share = new Intent(
		                 Intent.ACTION_SEND);
		         share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(
		                 uri.toString())));
		         share.setType("image/jpeg");
		         startActivity(share);
			
			
			}
		});
		
		builder.setIcon(android.R.drawable.btn_star_big_on);
		builder.setView(layout);
		imageDialog = builder.create(); 

		 
		imageDialog.show();

	}
	
	 /**
	  * Returns at once. Decoding runs on a worker thread, and the result is set on the captured
	  * imageView back on the main thread.
	  */
	 public void loadScaledImage(final ImageView imageView,  String filePath) throws Exception {


			new AsyncTask<String, Void, Bitmap>() {


				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					} 

				@Override
				protected Bitmap doInBackground(String... paths) {
					return loadFirstPath(paths); 
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					showImage(result);
				}

				protected Bitmap loadFirstPath(String... paths) {
					return decodeImage(paths[0]);
				}


				// Fits the image inside a 612 by 816 box while keeping its aspect ratio, then
				// decodes a sampled copy. It draws that copy onto a canvas of exactly the fitted
				// size and finally rotates it by the Exif orientation. Returns null for a null
				// path, zero bounds, out of memory or an invalid target size.
				public Bitmap decodeImage(String filePath) {

					if(filePath==null) {
						return null;
					}

					
					BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
					bitmapOptions.inJustDecodeBounds = true;
					
					BitmapFactory.decodeFile(filePath, bitmapOptions);
					
					// These start at the original size and stay that way when the image already
					// fits inside the box.
					float width = bitmapOptions.outWidth; 
					float height = bitmapOptions.outHeight;
					
					try {
						
						float originalWidth = bitmapOptions.outWidth;
						float originalHeight = bitmapOptions.outHeight;

						// In float math a zero height gives Infinity or NaN instead of throwing,
						// so it is the explicit check below that sends zero bounds to the null
						// return.
						float aspectRatio = originalWidth / originalHeight;

						if (originalWidth == 0 || originalHeight == 0) { 
							throw new ArithmeticException(); 
						} 

						// maximum values
						float maxHeight = 816f;
						float maxWidth = 612f;

						// factor is 0.75, the box's width over its height; comparing it with the
						// image's ratio shows which side limits the fit.
						float factor = maxWidth / maxHeight;

						// Establish the width and height based on the maximum ratio
						if (originalHeight > maxHeight || originalWidth > maxWidth) {

							// Example: a 4000 x 3000 image has ratio 1.33, above factor, so width
							// becomes 612 and height (int)(612 / 4000 * 3000) = 459. A 1000 x 4000
							// image has ratio 0.25, so height becomes 816 and width 204. A 3000 x
							// 4000 image matches factor and becomes 612 x 816.
							if(factor > aspectRatio) {
								height = maxHeight;
								width = (int)(maxHeight / originalHeight * originalWidth);

							} else if(factor < aspectRatio) {
								width = maxWidth;
								height = (int)(maxWidth / originalWidth * originalHeight);

							} else {
								width = maxWidth;
								height = maxHeight;
							}


						}

					} catch(ArithmeticException e) {
						return null;
					}

					BitmapUtils imageHelper = new BitmapUtils(RecentActivity.this);

					// The fitted size is the sampling target, so the decoded bitmap is already
					// near its final size before the canvas scaling below.
					bitmapOptions.inSampleSize = imageHelper.calculateInSampleSize(bitmapOptions, (int) width, (int) height);
					bitmapOptions.inJustDecodeBounds = false;
					bitmapOptions.inDither = false;
					bitmapOptions.inPurgeable = true;
					bitmapOptions.inInputShareable = true;
					bitmapOptions.inTempStorage = new byte[16 * 1024];

					Bitmap bitmap = null;
					try {
						bitmap = BitmapFactory.decodeFile(filePath, bitmapOptions);
						
					} catch(OutOfMemoryError oom) {
						oom.printStackTrace();
						return null;
					}
					
					
					Bitmap scaled = null;

					try {
						// createBitmap throws IllegalArgumentException for a zero side, which int
						// truncation can give for a very thin image, for example width 0 for a 1 x
						// 4000 image.
						scaled = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
						
					} catch(OutOfMemoryError oom) {
						oom.printStackTrace();
						return null;
					} catch (IllegalArgumentException ie) {
						ie.printStackTrace();
						return null;
					}

					if(scaled != null) {

						// After the real decode, outWidth and outHeight hold the sampled bitmap's
						// size, so these ratios map the decoded bitmap exactly onto the fitted
						// size.
						float ratioX = width / bitmapOptions.outWidth; 
						float ratioY = height / bitmapOptions.outHeight;

						float middleX = width / 2; 
						float middleY = height / 2;

						Matrix scaleMatrix = new Matrix();
						// Scaling about the canvas centre, with the bitmap drawn centred below,
						// stretches it to cover the canvas from edge to edge.
						scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

						Canvas canvas = new Canvas(scaled);

						canvas.setMatrix(scaleMatrix);
						canvas.drawBitmap(bitmap, middleX - bitmap.getWidth()/2, middleY - bitmap.getHeight()/2, new Paint(Paint.FILTER_BITMAP_FLAG));

						try {


							ExifInterface exif = new ExifInterface(filePath);

							int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
							Log.d("EXIF", "Exif: " + orientation);

							Matrix matrix = new Matrix();

							// Any orientation other than these three rotations leaves the matrix
							// as identity, so no rotation is applied.
							if(orientation == ExifInterface.ORIENTATION_ROTATE_90) {
								matrix.postRotate(90);
								Log.d("EXIF", "Exif: " + orientation);
							}
							else if(orientation == ExifInterface.ORIENTATION_ROTATE_180) {
								matrix.postRotate(180);
								Log.d("EXIF", "Exif: " + orientation);
							}
							else if(orientation == ExifInterface.ORIENTATION_ROTATE_270) {
								matrix.postRotate(270);
								Log.d("EXIF", "Exif: " + orientation);
							}



							// A 90 or 270 degree turn swaps width and height, so 612 x 459 becomes
							// 459 x 612.
							scaled = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), matrix, true); // rotating bitmap


						} catch (IOException e) {
							// An unreadable Exif block is only logged, and the scaled but
							// unrotated bitmap is still returned.
							e.printStackTrace();
						}

					} else {
						scaled = null;
					}


					return scaled;
				}


				// On the main thread, a null result leaves the thumbnail in the view and shows the
				// loading error as a toast.
				protected void showImage(Bitmap result) {
					super.onPostExecute(result);

					if(result != null) {						
					 imageView.setImageBitmap(result);	
					}
					else{
						
						Toast.makeText(RecentActivity.this.getApplicationContext(), getResources().getString(R.string.error_loading_img), Toast.LENGTH_LONG).show(); 
					}

				}

			}.execute(filePath);

		}
	 

	 
		@Override
		public void onResume() {
			super.onResume();
		}
		
		@Override
		public void onPause() {
			super.onPause();
		}
}
