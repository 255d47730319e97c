/*
 * Loads a photo from a path given in the intent or the saved state, decodes it on a background
 * task, and lays an EyeOverlayView over it at the left and right eye points from the extras. A
 * two-tab pager offers eye image assets and color hex strings, and each pick comes back through
 * onEyeSelected to restyle the overlay. Bottom buttons flip a ViewFlipper into opacity, mode or
 * background sub-menus, and the back key closes the pager and the flipper before it leaves the
 * screen. Saving goes through a resolution dialog, and a save counter kept on the overlay decides
 * when the interstitial is reloaded. eyeView exists only after the load task finishes, so every
 * handler that uses it depends on that order.
 */
package com.calrorio.AutoSharinganUchihaEyeChanger;

import static android.graphics.Color.parseColor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.calrorio.AutoSharinganUchihaEyeChanger.EyeListFragment.OnEyeSelectedListener;
import com.example.util.BitmapUtils;
import com.example.util.EditorState;
import com.example.util.SlidingTabLayout;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

@SuppressLint("NewApi")
public class ChangeEyeActivity extends FragmentActivity implements
		OnClickListener, OnSeekBarChangeListener,OnEyeSelectedListener{

	/**
	 * Created in showEyeView only after a successful bitmap load, so it is null until then;
	 * onProgressChanged and the save dialog buttons check for that.
	 */
	private EyeOverlayView eyeView;
	private SlidingTabLayout tabLayout;
	private ViewPager pager;
	private EyePagerAdapter pagerAdapter;
	private BitmapUtils imageHelper;
	/**
	 * Comes from the "IMAGE_PATH" extra or the saved state, and is later handed to saveImage as
	 * the image being edited.
	 */
	private String imagePath;
	/**
	 * Created lazily by showProgressDialog and reused, then dismissed by the load task and by
	 * onDestroy.
	 */
	ProgressDialog progressDialog;
	/**
	 * Separate Animation objects for the pager layout, because the flipper loads its own copies of
	 * the same resources.
	 */
	Animation inAnimation;
	Animation outAnimation;
	ViewFlipper bottomMenuFlipper;
	/**
	 * Names listed from the "eyes" asset folder; they fill the first tab and are the pool for the
	 * random starting eye. The field stays null if listing throws.
	 */
	String[] eyeFiles;
	private Tracker tracker;
	private InterstitialAd interstitialAd;
	private final String adUnitId = "ca-app-pub-0000000000000000/0000000000";
	/**
	 * Grouped in threes per hue: full color, lighter and palest tint (for example #ff0000,
	 * #ff6666, #ffcccc), stepping around the color wheel. The list fills the second tab.
	 */
	String[] colorHexes = { "#ff0000", "#ff6666", "#ffcccc", "#ff4000",
			"#ff8c66", "#ffd9cc", "#ff8000", "#ffb366", "#ffe6cc", "#ffbf00",
			"#ffd966", "#fff2cc", "#ffff00", "#ffff66", "#ffffcc", "#bfff00",
			"#d9ff66", "#f2ffcc", "#80ff00", "#b3ff66", "#e6ffcc", "#40ff00",
			"#8cff66", "#d9ffcc", "#00ff00", "#66ff66", "#ccffcc", "#00ff40",
			"#66ff8c", "#ccffd9", "#00ff80", "#66ffb3", "#ccffe6", "#00ffbf",
			"#66ffd9", "#ccfff2", "#00ffff", "#66ffff", "#ccffff", "#00bfff",
			"#66d9ff", "#ccf2ff", "#0080ff", "#66b3ff", "#cce6ff", "#0040ff",
			"#668cff", "#ccd9ff", "#0000ff", "#6666ff", "#ccccff", "#4000ff",
			"#8c66ff", "#d9ccff", "#8000ff", "#b366ff", "#e6ccff", "#bf00ff",
			"#d966ff", "#f2ccff", "#ff00ff", "#ff66ff", "#ffccff", "#ff00bf",
			"#ff66d9", "#ffccf2", "#ff0080", "#ff66b3", "#ffcce6", "#ff0040",
			"#ff668c", "#ffccd9" };
	/**
	 * Static and overwritten with localized strings in onCreate. EyePagerAdapter reads it by page
	 * position, so its order must match the fragment order.
	 */
	static String[] tabTitles = {"Eye", "Color"};
	/**
	 * Last name reported by onEyeSelected, sent as the analytics label on save; it stays empty if
	 * nothing was picked.
	 */
	String selectedEyeName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.changeeye);
		// Casts the Application to Analytics, so the manifest's application class must be that
		// type.
		tracker = ((Analytics) getApplication()).getTracker();
		tracker.setScreenName("ChangeEyeActivity");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
		// The previous default handler is passed along, so crashes are reported and then still
		// reach it. One reporter is set for the app, so screens made again add none.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionReporter))
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(
					tracker, Thread.getDefaultUncaughtExceptionHandler(),
					getApplicationContext()));
		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		imageHelper = new BitmapUtils(this);
		// Titles are localized before the adapter is built, so getPageTitle returns the translated
		// strings.
		tabTitles[0] = getString(R.string.lense);
		tabTitles[1] = getString(R.string.color);
		// Extras win. With extras but a null or empty path, the saved state is tried. With no
		// extras, the path is the saved one or null. A fresh launch with IMAGE_PATH set uses it
		// directly.
		Bundle bun = getIntent().getExtras();
		if (bun == null)
		{
			if (savedInstanceState != null)
			{
				imagePath = savedInstanceState.getString("IMAGE_PATH");
			}
			else
			{
				imagePath = null;
			}
		} else
		{
			imagePath = bun.getString("IMAGE_PATH");
			if ((imagePath == null || imagePath.equals(""))
					&& savedInstanceState != null)
			{
				imagePath = savedInstanceState.getString("IMAGE_PATH");
			}
		}
		// A null path ends the activity, but the rest of onCreate still runs while finish takes
		// effect.
		if (imagePath != null)
		{
			// savedInstanceState is passed through so showEyeView can read eye points from it when
			// the intent has no extras.
			new BitmapLoadTask(true, imagePath, savedInstanceState)
					.execute(imagePath);
		} else
		{
			finish();
		}
		pager = (ViewPager) findViewById(R.id.pager);
		bottomMenuFlipper = (ViewFlipper) findViewById(R.id.bottom_menu_flip);
		bottomMenuFlipper.setInAnimation(this, R.anim.bottom_in);
		bottomMenuFlipper.setOutAnimation(this, R.anim.bottom_out);
		inAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_in);
		outAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_out);
		try {
			eyeFiles = getAssets().list("eyes");
		} catch (IOException e)
		{
			e.printStackTrace();	
		}
		// Fragment order sets tab order, eye files first and colors second, matching tabTitles[0]
		// and tabTitles[1].
		pagerAdapter = new EyePagerAdapter(getSupportFragmentManager(),Arrays.asList(new EyeListFragment[] {
		EyeListFragment.newInstance(eyeFiles, false),
		EyeListFragment.newInstance(colorHexes, false) }));
		pager.setAdapter(pagerAdapter);
		tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_lay);
		tabLayout.setSelectedIndicatorColors(parseColor("#b997a7"));
		tabLayout.setSmoothScrollingEnabled(true);
		tabLayout.setDividerColors(Color.WHITE);
		tabLayout.setViewPager(pager);
		findViewById(R.id.eye_colors).setOnClickListener(this);
		findViewById(R.id.opacity).setOnClickListener(this);
		findViewById(R.id.mode).setOnClickListener(this);
		findViewById(R.id.backg).setOnClickListener(this);
		findViewById(R.id.both).setOnClickListener(this);
		findViewById(R.id.left).setOnClickListener(this);
		findViewById(R.id.right).setOnClickListener(this);
		findViewById(R.id.mono).setOnClickListener(this);
		findViewById(R.id.color).setOnClickListener(this);
		findViewById(R.id.next).setOnClickListener(this);
		// Shows the original image while the compare button is held down
		findViewById(R.id.compare).setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// Returning true claims the whole gesture, so MOVE and UP events keep arriving
				// here; MOVE re-asserts compare on each move.
				switch (event.getActionMasked())
				{
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE: {
					eyeView.setEnableCompare(true);
					findViewById(R.id.compare).setPressed(true);
					break;
				}
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_OUTSIDE: {
					eyeView.setEnableCompare(false);
					findViewById(R.id.compare).setPressed(false);
					break;
				}
				}
				return true;
			}
		});
		findViewById(R.id.hint).setVisibility(View.GONE);
		((TextViewWithFont) findViewById(R.id.title)).setText(getString(R.string.app_name));
		((TextViewWithFont) findViewById(R.id.next)).setText("Done");
		// The interstitial is created and first requested here, so it can be ready by the time the
		// user saves.
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(adUnitId);
		requestAd();
	}

	private void requestAd() {
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
	}

	/**
	 * Takes eye coordinates from the intent extras, or from the saved state when there are none,
	 * then builds the overlay with a random eye asset and adds it to the frame. Seek bar events
	 * are wired only now, once the overlay exists.
	 */
	@SuppressWarnings("null")
	private void showEyeView(Bundle savedState, Bitmap bitmap)
	{
		float[] leftEye;
		float[] rightEye;
		Bundle b = getIntent().getExtras();
		if (b != null)
		{
			leftEye = b.getFloatArray("leftEye");
			rightEye = b.getFloatArray("rightEye");

		} else
		{
			leftEye = savedState.getFloatArray("leftEye");
			rightEye = savedState.getFloatArray("rightEye");
		}
		// Math.random lies in [0,1), so the index runs from 0 to length-1; with 5 files and 0.93
		// it gives (int) 4.65 = 4.
		int position = (int) (Math.random() * eyeFiles.length);
		eyeView = new EyeOverlayView(ChangeEyeActivity.this,bitmap, leftEye, rightEye, eyeFiles[position]);
		FrameLayout fl = (FrameLayout) findViewById(R.id.fl_selectEye);
		fl.addView(eyeView);
		((SeekBar) findViewById(R.id.seek_opac)).setOnSeekBarChangeListener(this);
	}

	/**
	 * onPreExecute shows the progress dialog on the UI thread, doInBackground decodes on a worker
	 * thread, and onPostExecute hands the result to showBitmap back on the UI thread.
	 */
	@SuppressWarnings("deprecation")
	class BitmapLoadTask extends AsyncTask<String, Object, Bitmap> {

		public String imagePath;
		private final Bundle savedState;

		public BitmapLoadTask(boolean reset, String imgPath, Bundle savedState) {
			imagePath = imgPath;
			this.savedState = savedState;
		}

		@Override
		protected Bitmap doInBackground(String... paths) {
			return loadBitmap(paths);
		}

		protected void onPostExecute(Bitmap result) {
			showBitmap(result);
		}

		protected Bitmap loadBitmap(String... paths) {
			return decodeBitmap(paths[0]);
		}

		/**
		 * Decodes in two passes: an optional bounds-only pass to pick a sample size, then the real
		 * decode, which is then resized and rotated by EXIF orientation. Any failure returns null.
		 */
		public Bitmap decodeBitmap(String filePath) {
			Bitmap bitmap = null;
			if (filePath == null) {
				return bitmap;
			}

			Log.e("FILE_PATH", filePath);

			Options options = new Options();

			int maxImageSize = 0;
			options.inJustDecodeBounds = true;

			// Stored decode sizes: index 1 is the maximum image size and index 0 the sample size.
			// A non-positive maximum means none is stored yet.
			maxImageSize = EditorState.getInstance().getDecodeSizes()[1];
			options.inSampleSize = EditorState.getInstance().getDecodeSizes()[0];
			// No stored size: read the image bounds and derive the sample size from the screen
			if (maxImageSize <= 0) {
				// With inJustDecodeBounds set, this fills only outWidth and outHeight, which
				// calculateInSampleSize reads, without allocating pixels.
				BitmapFactory.decodeFile(filePath, options);
				try {
					maxImageSize = imageHelper
							.getMaxImageSize(ChangeEyeActivity.this);
					options.inSampleSize = imageHelper
							.calculateInSampleSize(options,
									maxImageSize, maxImageSize);
				} catch (NullPointerException e) {
					return bitmap;
				}
			}
			// The second pass must clear this flag, or decodeFile would again return no bitmap.
			options.inJustDecodeBounds = false;
			options.inDither = false;
			// These flags are deprecated, which is why the class suppresses deprecation warnings.
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inTempStorage = new byte[16 * 1024];
			bitmap = null;
			try {
				bitmap = BitmapFactory.decodeFile(
						filePath, options);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				return null;
			}
			try {
				ExifInterface exif = new ExifInterface(
						filePath);
				// A missing orientation tag gives ORIENTATION_UNDEFINED, which is passed to
				// resizeBitmap along with the max size.
				final int orientation = exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_UNDEFINED);

				bitmap = imageHelper.resizeBitmap(bitmap,
						maxImageSize, maxImageSize, orientation);
			} catch (IOException e) {
				e.printStackTrace();
				bitmap = null;
			} catch (NullPointerException e) {
				e.printStackTrace();
				bitmap = null;
			}
			return bitmap;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		/**
		 * Dismisses the progress dialog first, then shows the overlay, or on a null bitmap shows a
		 * toast and closes the activity.
		 */
		protected void showBitmap(Bitmap bitmap)
		{
			super.onPostExecute(bitmap);
			if(progressDialog!=null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			if (bitmap != null)
			{
				ChangeEyeActivity.this.showEyeView(savedState, bitmap);
			} else
			{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_loading_img),
						Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	/**
	 * Static, so it keeps no reference to the activity, and it serves a fixed list of fragments by
	 * index.
	 */
	private static class EyePagerAdapter extends FragmentPagerAdapter {
		private List<EyeListFragment> fragments;

		public EyePagerAdapter(FragmentManager fm, List<EyeListFragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			return this.fragments.get(position);
		}

		@Override
		public int getCount() {
			return this.fragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles[position];
		}
	}

	/**
	 * Unwinds the UI one layer per press: it closes the open pager, then steps the flipper back
	 * from a sub-menu, and only then leaves with a slide transition.
	 */
	@Override
	public void onBackPressed()
	{

		if (findViewById(R.id.pager_lay).getVisibility() == View.VISIBLE)
		{
			findViewById(R.id.pager_lay).setVisibility(View.GONE);
			findViewById(R.id.pager_lay).startAnimation(outAnimation);
			// The Done button was hidden when the pager opened, so it is restored here.
			findViewById(R.id.next).setVisibility(View.VISIBLE);
		}else if (bottomMenuFlipper.getDisplayedChild() > 0)
		{
			bottomMenuFlipper.showPrevious();
			findViewById(R.id.next).setVisibility(View.VISIBLE);
		}else
		{
			super.onBackPressed();
			overridePendingTransition(R.anim.trans_right_in,
					R.anim.trans_right_out);
		}
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.eye_colors:
			// Opening the pager hides Done; onBackPressed and onEyeSelected show it again.
			findViewById(R.id.pager_lay).setVisibility(View.VISIBLE);
			findViewById(R.id.pager_lay).startAnimation(inAnimation);
			findViewById(R.id.next).setVisibility(View.GONE);
			break;
		case R.id.opacity:
			// Each sub-menu button shows only its own control among the three, then flips from the
			// main menu page to the sub-menu page.
			findViewById(R.id.bg_menu).setVisibility(View.GONE);
			findViewById(R.id.mode_menu).setVisibility(View.GONE);
			findViewById(R.id.seek_opac).setVisibility(View.VISIBLE);
			findViewById(R.id.next).setVisibility(View.GONE);
			bottomMenuFlipper.showNext();
			break;
		case R.id.mode:
			findViewById(R.id.bg_menu).setVisibility(View.GONE);
			findViewById(R.id.seek_opac).setVisibility(View.GONE);
			findViewById(R.id.mode_menu).setVisibility(View.VISIBLE);
			findViewById(R.id.next).setVisibility(View.GONE);
			bottomMenuFlipper.showNext();
			break;
		case R.id.backg:
			findViewById(R.id.mode_menu).setVisibility(View.GONE);
			findViewById(R.id.seek_opac).setVisibility(View.GONE);
			findViewById(R.id.bg_menu).setVisibility(View.VISIBLE);
			findViewById(R.id.next).setVisibility(View.GONE);
			bottomMenuFlipper.showNext();
			break;
		// Each of the three eye buttons resets all three icons and backgrounds, so exactly one
		// shows as selected.
		case R.id.both:
			((TextViewWithFont) findViewById(R.id.both)).setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.both_eyeselected, 0, 0);
			((TextViewWithFont) findViewById(R.id.left))
					.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.left_eyenotselected, 0, 0);
			((TextViewWithFont) findViewById(R.id.right))
					.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.right_eyenotselected, 0, 0);
			findViewById(R.id.both)
					.setBackgroundColor(parseColor("#988696"));
			findViewById(R.id.left).setBackgroundColor(Color.TRANSPARENT);
			findViewById(R.id.right).setBackgroundColor(Color.TRANSPARENT);
			// both eyes
			eyeView.setMode(3);
			break;
		case R.id.left:
			((TextViewWithFont) findViewById(R.id.both))
					.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.both_eye_notselected, 0, 0);
			((TextViewWithFont) findViewById(R.id.left))
					.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.left_eyeselected, 0, 0);
			((TextViewWithFont) findViewById(R.id.right))
					.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.right_eyenotselected, 0, 0);
			findViewById(R.id.left).setBackgroundColor(parseColor("#988696"));
			findViewById(R.id.right).setBackgroundColor(Color.TRANSPARENT);
			findViewById(R.id.both).setBackgroundColor(Color.TRANSPARENT);
			// left eye only
			eyeView.setMode(1);
			break;
		case R.id.right:
			((TextViewWithFont) findViewById(R.id.both))
					.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.both_eye_notselected, 0, 0);
			((TextViewWithFont) findViewById(R.id.left))
					.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.left_eyenotselected, 0, 0);
			((TextViewWithFont) findViewById(R.id.right))
					.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.right_eyeselected, 0, 0);
			findViewById(R.id.right).setBackgroundColor(parseColor("#988696"));
			findViewById(R.id.left).setBackgroundColor(Color.TRANSPARENT);
			findViewById(R.id.both).setBackgroundColor(Color.TRANSPARENT);
			// right eye only
			eyeView.setMode(2);
			break;
		// Color and mono toggle grayscale on the overlay and swap the highlight between the two
		// buttons.
		case R.id.color:
			 eyeView.setGrayscale(false);
			findViewById(R.id.mono).setBackgroundColor(Color.TRANSPARENT);
			findViewById(R.id.color).setBackgroundColor(parseColor("#988696"));
			break;
		case R.id.mono:
			eyeView.setGrayscale(true);
			findViewById(R.id.color).setBackgroundColor(Color.TRANSPARENT);
			findViewById(R.id.mono).setBackgroundColor(parseColor("#988696"));
			break;
		case R.id.back_btn:
			onBackPressed();
			break;
		case R.id.next:
			// Reload the interstitial when it is neither loaded nor loading, otherwise count the save
			if(eyeView.saveCount > 2 && !interstitialAd.isLoaded() && !interstitialAd.isLoading()){
				requestAd();
				eyeView.saveCount = 2;
			}else{
				eyeView.saveCount += 1;
			}
			// Normal calls saveImage with false and High with true; Cancel only closes the dialog.
			new AlertDialog.Builder(ChangeEyeActivity.this)
					.setTitle(
							getResources().getString(R.string.save_image_res)+"?")
					.setMessage(getResources().getString(R.string.resolution))
					.setPositiveButton(getResources().getString(R.string.normal),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (eyeView != null)
									{
										eyeView.saveImage(interstitialAd,
												ChangeEyeActivity.this.imagePath,
												false);
										// The label is the last picked name, or empty if no eye
										// was chosen on this screen.
										tracker.send(new HitBuilders.EventBuilder().setCategory("Eye Lance").setAction("Name").setLabel("" + selectedEyeName).build());
									}
								}
							})
					.setNeutralButton(getResources().getString(R.string.high), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (eyeView != null)
							{
								eyeView.saveImage(interstitialAd,
										ChangeEyeActivity.this.imagePath,
										true);
								tracker.send(new HitBuilders.EventBuilder().setCategory("Eye Lance").setAction("Name").setLabel("" + selectedEyeName).build());
							}
						}
					})
					.setNegativeButton(getResources().getString(android.R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton)
								{
								}
							}).create().show();
			break;
		}
	}

	/**
	 * Forwards every progress change, from the user or from code, as the eye alpha. The null check
	 * covers changes made before the overlay exists.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (eyeView != null)
			eyeView.setEyeAlpha(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Copies the eye coordinates from the intent extras into the state, so the fallback in
	 * showEyeView finds them after recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		Bundle b = getIntent().getExtras();
		savedInstanceState.putFloatArray("leftEye", b.getFloatArray("leftEye"));
		savedInstanceState.putFloatArray("rightEye",
				b.getFloatArray("rightEye"));
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed before teardown, so its window is not left attached to a
		// destroyed activity.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * Builds the dialog once and reuses it; it cannot be cancelled, so it stays up until the load
	 * task dismisses it.
	 */
	private void showProgressDialog()
	{
		if (progressDialog == null)
		{
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Loading. Please wait...");
			progressDialog.setIndeterminate(false);

			progressDialog.setCancelable(false);
		}
		progressDialog.show();
	}

	@Override
	public void onEyeSelected(int type, String eyeName) {
		selectedEyeName = eyeName;
		// The same name is given for both eyes, so a pick applies one style to each.
		eyeView.setEyes(type, eyeName,eyeName);
		findViewById(R.id.pager_lay).setVisibility(View.GONE);
		findViewById(R.id.next).setVisibility(View.VISIBLE);
	}
}
