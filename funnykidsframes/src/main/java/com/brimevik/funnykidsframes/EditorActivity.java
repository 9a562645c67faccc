/*
 * Runs the photo-frame editor: it loads the working photo from the path stored in shared
 * preferences and lays the frame chosen by the "id" intent extra over it. Touches on the photo
 * drag, pinch-scale and rotate it by rebuilding the view's image matrix. The tools menu fragment
 * calls back through OnMainMenuListener for refresh, colour correction and save. Saving draws
 * photo and frame into one frame-sized bitmap, writes it as a JPEG to public Pictures and can pass
 * it to a share chooser. Refresh and destroy copy the image under PHF_IMAGE_PATH into a private
 * cache file and point PHF_TMP_IMAGE_PATH at it; banner and interstitial ads and a page view are
 * also loaded.
 */
package com.brimevik.funnykidsframes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.appnext.appnextsdk.Appnext;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressWarnings("deprecation")
public class EditorActivity extends Activity implements View.OnTouchListener,
		OnMainMenuListener {

	private Intent intent;
	/**
	 * Index into DataBase.frames, taken from the "id" extra with 0 as default.
	 */
	private int id;
	/**
	 * Working image path read once in onCreate; saveImageProcess reads the preference again
	 * instead.
	 */
	private String path;
	private ImageView img;
	private Bitmap bMap, origBitMap;
	private int angle = 0;
	private int zoom = 50;
	GoogleAnalyticsTracker tracker;
	Appnext appnext;

	// for rotation and zoom src image
	Matrix matrix = new Matrix();
	/**
	 * Replaced in onCreate by the view's own image matrix and put back by onRefreshItemClick.
	 */
	Matrix initialMatrix = new Matrix();
	/**
	 * Snapshot at gesture start; every move rebuilds matrix from it, so offsets and scales never
	 * pile up across events.
	 */
	Matrix savedMatrix = new Matrix();

	// We can be in one of these 3 states
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	/**
	 * Switched by onTouch: DRAG on first finger, ZOOM once a second finger lands far enough away,
	 * NONE on any lift.
	 */
	int mode = NONE;

	// Remember some things for zooming
	PointF start = new PointF();
	PointF mid = new PointF();
	/**
	 * Finger spacing when the second finger went down; the pinch scale is current spacing divided
	 * by this.
	 */
	float oldDist = 1f;
	/**
	 * True while a second pointer is down; only then is rotation applied.
	 */
	boolean lastEvent = false;
	float lastRotationAngle = 0f;
	float newRotationAngle = 0f;

	private InterstitialAd interstitial;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.editor);

		// The menu fragment is tagged so showMainMenu and hideMainMenu can find it again.
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		MainToolsMenuFragment mMainToolsMenuFragment = new MainToolsMenuFragment();
		fragmentTransaction.replace(R.id.menu_fragment_container,
				mMainToolsMenuFragment,
				"mainToolsMenuFragment");
		fragmentTransaction.commit();

		AdView mAdView = (AdView) findViewById(R.id.adView);
		// Create an ad request.
		AdRequest adRequest = new AdRequest.Builder()
								.build();
		// Start loading the ad in the background.
		mAdView.loadAd(adRequest);

		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-00000000-0", this);
		tracker.trackPageView("/kff_editor");
		tracker.dispatch();

		intent = getIntent();
		// With no extra the first frame is used; an id beyond DataBase.frames throws
		// ArrayIndexOutOfBoundsException at the decode below.
		id = intent.getIntExtra("id", 0);
		path = this.getSharedPreferences(
				StartActivity.PHF_PREFS_FILENAME, MODE_PRIVATE)
				.getString(StartActivity.PHF_TMP_IMAGE_PATH, "");

		img = (ImageView) findViewById(R.id.img);
		img.setDrawingCacheEnabled(true);
		img.setOnTouchListener(this);

		// Taken before the bitmap is set, so it holds the view's starting matrix.
		initialMatrix = img.getImageMatrix();
		bMap = BitmapFactory.decodeFile(path);
		img.setImageBitmap(bMap);

		// adding the frame
		ImageView frame = (ImageView) findViewById(R.id.frame);
		Bitmap frameBitMap = BitmapFactory.decodeResource(getResources(),
				DataBase.frames[id]);
		frame.setImageBitmap(frameBitMap);
		
	    // Create the interstitial.
	    interstitial = new InterstitialAd(this);
	    // Loaded now so displayInterstitial can show it later without waiting.
	    interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	    
	    // Create ad request.
	    AdRequest interstitialAdRequest = new AdRequest.Builder().build();

	    // Begin loading your interstitial.
	    interstitial.loadAd(interstitialAdRequest);

	}

	// Invoke displayInterstitial() when you are ready to display an interstitial.
	public void displayInterstitial() {
	  // If the interstitial has not finished loading, a bubble ad is shown instead and kept in
	  // appnext, which onBackPressed checks.
	  if (interstitial.isLoaded()) {
	    interstitial.show();
	  } else {
		  appnext = new Appnext(this);
			appnext.setAppID("00000000-0000-0000-0000-000000000000");
			appnext.showBubble();
	  }
	}
	
	@Override
	public void onBackPressed() {
		// A back press first closes a visible bubble; appnext stays null until displayInterstitial
		// has taken the fallback path.
		if (appnext!=null && appnext.isBubbleVisible()) {
			appnext.hideBubble();
		} else {
			super.onBackPressed();
		}
	}

	// ---------------
	// Touch move and zoom photo
	// ---------------

	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
		// MATRIX scale type is needed for setImageMatrix to take effect; the first touch leaves
		// FIT_CENTER here.
		view.setScaleType(ImageView.ScaleType.MATRIX);

		// Masking drops the pointer-index bits, so POINTER_DOWN and POINTER_UP match for whichever
		// finger moves.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mode = DRAG;
			// Starts from what the view shows now, including any fit-center layout, so the photo
			// does not jump on touch.
			matrix.set(view.getImageMatrix());
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				// Translation is the total offset since the finger went down: down at (100,200)
				// and now at (130,180) gives (30,-20).
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY()
						- start.y); // create the transformation in the matrix
										// of points
			} else if (mode == ZOOM) {
				// pinch zooming
				float newDist = spacing(event);
				matrix.set(savedMatrix);
				// Spacing of 5 px or less skips scaling; otherwise oldDist 100 and newDist 150
				// scale by 1.5 about mid.
				if (newDist > 5f) {
					float scale = newDist / oldDist; // scale factor
					matrix.postScale(scale, scale, mid.x, mid.y); // scaling
				}

				// Rotation is relative to the angle at second-finger-down: 10° then, 40° now,
				// rotates 30° about mid.
				if (lastEvent) {
					newRotationAngle = rotationAngle(event);
					float r = newRotationAngle - lastRotationAngle;
					matrix.postRotate(r, mid.x, mid.y); // rotation.
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			mode = NONE;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting either of two fingers ends the gesture; the finger left down does nothing
			// until a new ACTION_DOWN.
			mode = NONE;
			lastEvent = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// If the fingers land within 5 px, mode is left unchanged, so a running drag continues
			// and no rotation pivot is set.
			lastEvent = true;
			oldDist = spacing(event);
			lastRotationAngle = rotationAngle(event);

			if (oldDist > 5f) {
				mode = ZOOM;
				// The pivot is fixed at gesture start; later finger movement does not move it.
				midPoint(mid, event); // place the middle of the segment in the
										// variable.
				savedMatrix.set(matrix); // put all matrix settings in a
											// variable
			}
			break;
		}

		// Applied after every event, including those no case handles.
		view.setImageMatrix(matrix); // Applies changes to the image
		// Consuming the event keeps move and pointer events coming to this listener.
		return true;
	}

	/** Calculates the angle of rotation segment. */
	public float rotationAngle(MotionEvent event) {
		// Angle of the vector from pointer 1 to pointer 0 in degrees, -180 to 180; needs two
		// pointers. dx 10, dy 10 gives 45.
		double delta_x = (event.getX(0) - event.getX(1));
		double delta_y = (event.getY(0) - event.getY(1));
		double radians = Math.atan2(delta_y, delta_x);
		return (float) Math.toDegrees(radians);
	}

	/** Determine the distance between the fingers. */
	private float spacing(MotionEvent event) {
		// Straight-line distance between pointers 0 and 1: offsets 30 and 40 give 50.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Calculates the middle of the distance between the fingers.
	 * */
	private void midPoint(PointF point, MotionEvent event) {
		// Averages the two pointers, e.g. (0,0) and (100,50) give (50,25).
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	// -- Fit bitmap size into the layout size
	// -----------------------------------------
	private float[] resizeImg(ImageView img, float imgWidth, float imgHeight,
			float layoutWidth, float layoutHeight) {

		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) img
				.getLayoutParams();
		float width = imgWidth;
		float height = imgHeight;

		// The larger of the two ratios decides which side fills the layout. Image 2000x1000 in
		// 1000x1000: kw 2, kh 1, so 1000x500. Equal sizes come back unchanged.
		float kw = imgWidth / layoutWidth;
		float kh = imgHeight / layoutHeight;

		if (imgWidth != layoutWidth || imgHeight != layoutHeight) {

			if (kw > kh) {
				width = layoutWidth;
				height = imgHeight / kw;

			} else {
				height = layoutHeight;
				width = imgWidth / kh;

			}
			
		}
		return new float[] { width, height };
	}

	@Override
	public void showMainMenu() {
		MainToolsMenuFragment mainToolsMenuFragment = (MainToolsMenuFragment) getFragmentManager()
				.findFragmentByTag("mainToolsMenuFragment");
		// Reads the view field the fragment fills in onCreateView, so the fragment must already
		// have created its view.
		mainToolsMenuFragment.view.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideMainMenu() {
		MainToolsMenuFragment mainToolsMenuFragment = (MainToolsMenuFragment) getFragmentManager()
				.findFragmentByTag("mainToolsMenuFragment");
		// INVISIBLE keeps the menu's layout space, so nothing around it moves.
		mainToolsMenuFragment.view.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onSaveItemClick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// "Save on SD" only saves; "Share" saves and then shares only when saving returned a file.
		builder.setMessage("Save or Share photo").setCancelable(true)
				.setPositiveButton("Save on SD", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						saveImageProcess();
					}
				}).setNegativeButton("Share", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						File saveFile = saveImageProcess();
						if (saveFile != null) shareImg(saveFile);
					}
				});
		AlertDialog alert = builder.create();
		alert.setOwnerActivity(this);
		alert.show();
	}

	public File saveImageProcess() {
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		ColorcorrectionToolsFragment mColorcorrectionToolsFragment = (ColorcorrectionToolsFragment) fragmentManager
				.findFragmentByTag("colorcorrectionFragment");
		// The colour-correction panel is closed first when it is showing, as refresh also does.
		if (mColorcorrectionToolsFragment != null
				&& mColorcorrectionToolsFragment.isVisible()) {
			fragmentTransaction.remove(mColorcorrectionToolsFragment);
			fragmentTransaction.commit();
		}

		SharedPreferences settings = this.getSharedPreferences(
				StartActivity.PHF_PREFS_FILENAME, MODE_PRIVATE);
		// Read again here because refresh and destroy rewrite this preference after onCreate.
		String path = settings.getString(StartActivity.PHF_TMP_IMAGE_PATH, "");
		BitmapFactory.Options options = new BitmapFactory.Options();
		// These options are passed only to the frame decode, so the frame keeps its pixel size.
		options.inScaled = false; // no density scaling
		Bitmap imgBitmap = BitmapFactory.decodeFile(path);
		Bitmap frameBitmap = BitmapFactory.decodeResource(getResources(),
				DataBase.frames[id], options);

		Resources r = getResources();
		
		// The output takes the frame's size fitted inside the maximum container, and frameMatrix
		// scales the frame to exactly that size.
		float[] newScaledFrameBitmapSize = StartActivity.calculateSizeInBound(frameBitmap.getWidth(), frameBitmap.getHeight(), StartActivity.MAX_CONTAINER_WIDTH, StartActivity.MAX_CONTAINER_HEIGHT);
		Matrix frameMatrix = new Matrix();
		frameMatrix.postScale(newScaledFrameBitmapSize[0]/frameBitmap.getWidth(), newScaledFrameBitmapSize[1]/frameBitmap.getHeight());
		
		// Size of the scaled frame grown to cover the screen.
		float[] newBoundSize = StartActivity.calculateSizeOutBound(newScaledFrameBitmapSize[0], newScaledFrameBitmapSize[1], r.getDisplayMetrics().widthPixels, r.getDisplayMetrics().heightPixels);
		
		float[] imgBitmapSize = StartActivity.calculateSizeInBound(imgBitmap.getWidth(), imgBitmap.getHeight(), r.getDisplayMetrics().widthPixels, r.getDisplayMetrics().heightPixels);
		// The ratio of the photo fitted in newBoundSize to the photo fitted in the screen rescales
		// the on-screen matrix from screen size to bound size.
		float[] newImgBitmapSize = StartActivity.calculateSizeInBound(imgBitmap.getWidth(), imgBitmap.getHeight(), newBoundSize[0], newBoundSize[1]);
		
		Matrix newMatrix = new Matrix();
		newMatrix.set(img.getImageMatrix());
	    newMatrix.postScale(newImgBitmapSize[0]/imgBitmapSize[0], newImgBitmapSize[1]/imgBitmapSize[1]);
	    // Shifts left and up by half the overhang of the cover bound beyond the frame: a bound
	    // 1200 wide over a frame 1000 wide moves the photo 100 left.
	    newMatrix.postTranslate(-(newBoundSize[0]-newScaledFrameBitmapSize[0])/2, -(newBoundSize[1]-newScaledFrameBitmapSize[1])/2);
	    
		// Casting truncates the fractional sizes; ARGB_8888 keeps the frame's transparent areas
		// until JPEG encoding.
		Bitmap resultBitmap = Bitmap.createBitmap((int)newScaledFrameBitmapSize[0], (int)newScaledFrameBitmapSize[1], Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(resultBitmap);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		Log.e("BITMAP MATRIX",""+newMatrix);

        // The photo is drawn first so the frame lies on top of it.
        canvas.drawBitmap(imgBitmap, newMatrix, paint);
        canvas.drawBitmap(frameBitmap, frameMatrix, paint);

		return saveImage(resultBitmap, this);
	}

	/**
	 * Writes to Pictures/<package name>/photo_<millis>.jpg at quality 90 and has the media scanner
	 * index it so galleries see it. Returns null when writing fails.
	 */
	public File saveImage(Bitmap bm, Context context) {
		File myDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				getApplicationContext().getPackageName());
		File saveFile = new File(myDir, String.format("photo_%s.jpg",
				System.currentTimeMillis()));
		if (!myDir.exists()) {
			myDir.mkdirs();
		}
		try {
			// The JPEG is built in memory and written in one call; the finally block closes the
			// stream even if the write throws.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
			FileOutputStream fo = new FileOutputStream(saveFile);
			try {
				fo.write(bytes.toByteArray());
			} finally {
				fo.close();
			}

			// The scan adds the file to the media store; the completion callback does nothing.
			MediaScannerConnection.scanFile(context,
					new String[] { saveFile.getAbsolutePath() }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {
						}
					});

			Toast.makeText(context, "Image saved successfully.",
					Toast.LENGTH_LONG).show();

		} catch (IOException e) {
			e.printStackTrace();
			// The exception text is shown to the user, and null tells callers not to share.
			Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
			return null;
		}
		return saveFile;
	}

	public void shareImg(File saveFile) {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("image/jpeg");
		// A file: Uri for the saved JPEG is offered through the system chooser.
		Uri uri = Uri.fromFile(saveFile);
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(Intent.createChooser(shareIntent, "Share photo"));
	}

	@Override
	public void onRefreshItemClick() {
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		ColorcorrectionToolsFragment mColorcorrectionToolsFragment = (ColorcorrectionToolsFragment) fragmentManager
				.findFragmentByTag("colorcorrectionFragment");
		if (mColorcorrectionToolsFragment != null
				&& mColorcorrectionToolsFragment.isVisible()) {
			fragmentTransaction.remove(mColorcorrectionToolsFragment);
			fragmentTransaction.commit();
		}

		try {

			SharedPreferences settings = this.getSharedPreferences(
					StartActivity.PHF_PREFS_FILENAME, MODE_PRIVATE);
			String path = settings.getString(StartActivity.PHF_IMAGE_PATH, "");
			Bitmap refreshBitmap = BitmapFactory.decodeFile(path);
			// When nothing decodes, the panel has already been closed but the view and preferences
			// stay as they were.
			if (refreshBitmap == null) return; // No original to put back.
			File tmp_small_photo = new File(getFilesDir(),
					"tmp_small_cache_fphf.jpg");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			refreshBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
			FileOutputStream fo = new FileOutputStream(tmp_small_photo);
			try {
				fo.write(bytes.toByteArray());
			} finally {
				fo.close();
			}
			// FIT_CENTER lets the view lay out the image itself; the next touch switches back to
			// MATRIX from that layout.
			img.setScaleType(ImageView.ScaleType.FIT_CENTER);
			img.setImageBitmap(refreshBitmap);
			img.setImageMatrix(initialMatrix);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(StartActivity.PHF_TMP_IMAGE_PATH, tmp_small_photo.getPath());
			// apply writes to disk in the background, but the new value is visible at once to
			// later reads such as saveImageProcess.
			editor.apply();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onColorCorrectionItemClick() {
		// Toggles the colour-correction panel: removed if showing, otherwise placed in the submenu
		// container under the tag save and refresh look for.
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		ColorcorrectionToolsFragment mColorcorrectionToolsFragment = (ColorcorrectionToolsFragment) fragmentManager
				.findFragmentByTag("colorcorrectionFragment");
		if (mColorcorrectionToolsFragment != null
				&& mColorcorrectionToolsFragment.isVisible()) {
			fragmentTransaction.remove(mColorcorrectionToolsFragment);
			fragmentTransaction.commit();
		} else {
			mColorcorrectionToolsFragment = new ColorcorrectionToolsFragment();
			fragmentTransaction.replace(R.id.submenu_fragment_container,
					mColorcorrectionToolsFragment,
					"colorcorrectionFragment");
			fragmentTransaction.commit();
		}

	}

	/**
	 * Performs the same cache copy as refresh without touching the view, so the next onCreate
	 * loads the image under PHF_IMAGE_PATH again; only IOException is caught.
	 */
	public void onDestroy() {
		super.onDestroy();
		try {
			SharedPreferences settings = this.getSharedPreferences(
					StartActivity.PHF_PREFS_FILENAME, MODE_PRIVATE);
			String path = settings.getString(StartActivity.PHF_IMAGE_PATH, "");
			Bitmap bMap = BitmapFactory.decodeFile(path);
			if (bMap == null) return; // No original to copy.
			File tmp_small_photo = new File(getFilesDir(),
					"tmp_small_cache_fphf.jpg");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bMap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
			FileOutputStream fo = new FileOutputStream(tmp_small_photo);
			try {
				fo.write(bytes.toByteArray());
			} finally {
				fo.close();
			}
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(StartActivity.PHF_TMP_IMAGE_PATH, tmp_small_photo.getPath());
			editor.apply();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
