package com.brimevik.funnykidsframes;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.appnext.appnextsdk.Appnext;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Entry screen: the user picks a gallery photo or takes a camera shot, and it is scaled, rotated,
 * cached to internal storage and handed to FramesGrid.
 */
public class StartActivity extends Activity {

	private static final int CHOOSE_PHOTO = 1;
	private static final int CAPTURE_PHOTO = 2;
	
	/**
	 * Preference file and keys for the prepared photo's paths, also read by EditorActivity and
	 * ColorcorrectionToolsFragment.
	 */
	public static final String PHF_PREFS_FILENAME = "phf_prefs_filename";
	public static final String PHF_IMAGE_PATH = "phf_image_path";
	public static final String PHF_TMP_IMAGE_PATH = "phf_tmp_image_path";
	public static final int MAX_IMAGE_WIDTH = 1200;
	public static final int MAX_IMAGE_HEIGHT = 1200;
	
	public static final int MAX_CONTAINER_WIDTH = 800;
	public static final int MAX_CONTAINER_HEIGHT = 800;
	
	private String selectedImagePath;
	GoogleAnalyticsTracker tracker;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);	
		
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-XXXXXXXX-X", this);
		tracker.trackPageView("/kff_start");
		tracker.dispatch();
		
        setContentView(R.layout.start);
        
        // Set choose photo button click listener.
		Button choose_photo_button = (Button)findViewById(R.id.ButtonChoosePhoto);			
		choose_photo_button.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				choosePhoto();
			}
		});
		
		// Set capture photo button click listener.
		Button capture_photo_button = (Button)findViewById(R.id.ButtonCapturePhoto);			
		capture_photo_button.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				capturePhoto();
			}
		});
    }
	
	// Bubble of AppNext.
	Appnext appnext;
	
    /**
     * While the AppNext bubble is showing, Back only hides it and stays on this screen.
     */
    @Override
    public void onBackPressed() {
		if (appnext != null && appnext.isBubbleVisible()) {
			appnext.hideBubble();
		} else {
			super.onBackPressed();
		}
    }
    
    @Override
    protected void onResume() {
		super.onResume();
		if (appnext == null) {
			Random random = new Random();
			int i = random.nextInt(2);			
			if (i == 1000) {
				appnext = new Appnext(this);
				appnext.setAppID("YOUR_APPNEXT_APP_ID");
		        appnext.showBubble(); 
			}
		}
    }
	
	public void choosePhoto() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(photoPickerIntent, CHOOSE_PHOTO);	
	}
	
	public void capturePhoto() {
		Intent capturePhoto = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
    	startActivityForResult(capturePhoto, CAPTURE_PHOTO);
	}
	
	/**
	 * Both request codes go through the same path lookup and processing. An answer without a URI,
	 * such as a camera's when no output location was given, is ignored.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) { 
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 
		switch(requestCode) { 
			case CHOOSE_PHOTO:
				if (resultCode == RESULT_OK && imageReturnedIntent != null && imageReturnedIntent.getData() != null) {
					Uri selectedImageUri = imageReturnedIntent.getData();
					selectedImagePath = getRealPathFromURI(selectedImageUri);
					photoTaken();
				}
			break; 
			
			case CAPTURE_PHOTO:
				if (resultCode == RESULT_OK && imageReturnedIntent != null && imageReturnedIntent.getData() != null) {
					Uri selectedImageUri = imageReturnedIntent.getData();
					selectedImagePath = getRealPathFromURI(selectedImageUri);
					photoTaken();
				}
			break;
		}
	}
	
	/**
	 * Returns the file path stored in the MediaStore DATA column. When the resolver gives no
	 * cursor, the URI's own path is used instead; a cursor with no row or no DATA column gives
	 * null.
	 */
	private String getRealPathFromURI(Uri contentUri) {
	    Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
	    if (cursor == null) {
	    	return contentUri.getPath();
	    } else { 
	        boolean hasRow = cursor.moveToFirst(); 
	        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
	        String result = hasRow && column_index >= 0 ? cursor.getString(column_index) : null;
	        cursor.close();
	        return result;
	    }
	}
	
	/**
	 * Produces two identical JPEGs. small_cache_fphf.jpg keeps the prepared photo, and
	 * tmp_small_cache_fphf.jpg is the working copy that colour correction reads and overwrites.
	 * Any IOException is only printed, and FramesGrid is then not started; nor is it for a file
	 * that does not decode.
	 */
	private void photoTaken() {
		try {
			Bitmap bMap = BitmapFactory.decodeFile(selectedImagePath);
			if (bMap == null) return; // Not an image, or no path was found.
			
			// Change image size.
			float[] imgSize = calculateSize(bMap.getWidth(), bMap.getHeight());
			
			// Rotate image if needed.
			Matrix matrix = new Matrix();
			ExifInterface exif = new ExifInterface(selectedImagePath);
			// A missing orientation tag defaults to 1, which matches none of the rotate cases, so
			// the angle stays 0.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
			int rotationAngle = 0;
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {rotationAngle = 90;}
			if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {rotationAngle = 180;}
			if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {rotationAngle = 270;}					
			// Scale first, then rotate about the centre of the scaled size, so rotation applies to
			// the final dimensions.
			matrix.postScale(imgSize[0] / bMap.getWidth(), imgSize[1] / bMap.getHeight());
			matrix.postRotate(rotationAngle, imgSize[0] / 2, imgSize[1] / 2);
			bMap = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(), bMap.getHeight(), matrix, true);
			
			// Fixed names mean each new photo overwrites the previous cache files.
			File small_photo = new File(getFilesDir(), "small_cache_fphf.jpg");
			File tmp_small_photo = new File(getFilesDir(), "tmp_small_cache_fphf.jpg");
			
           	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
           	bMap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
           	FileOutputStream fo = new FileOutputStream(small_photo);
			try {
				fo.write(bytes.toByteArray()); 
			} finally {
				fo.close();
			}
			
			bytes = new ByteArrayOutputStream();
           	bMap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
           	fo = new FileOutputStream(tmp_small_photo);
			try {
				fo.write(bytes.toByteArray()); 
			} finally {
				fo.close();
			}
			
			// Save small image location into shared preferences.
			SharedPreferences settings = getSharedPreferences(PHF_PREFS_FILENAME, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(PHF_IMAGE_PATH, small_photo.getPath());
			editor.putString(PHF_TMP_IMAGE_PATH, tmp_small_photo.getPath());
			editor.apply();
			
			// Redirect to select frames page.
			Intent intent = new Intent(getApplicationContext(), FramesGrid.class);
			startActivity(intent);
			
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}
	
	// Change image dimensions if it is more than max value.
	public static float[] calculateSize(float imgWidth, float imgHeight) {
		float kw = imgWidth / MAX_IMAGE_WIDTH;
		float kh = imgHeight / MAX_IMAGE_HEIGHT;
		if (imgWidth > MAX_IMAGE_WIDTH || imgHeight > MAX_IMAGE_HEIGHT) {
			if (kw > kh) {
				imgWidth = MAX_IMAGE_WIDTH;
				imgHeight = imgHeight / kw;
			} else {
				imgHeight = MAX_IMAGE_HEIGHT;
				imgWidth = imgWidth / kh;
			}
		}
		return new float[] { imgWidth, imgHeight };
	}
	
	// Fit image dimensions inside the rect.
	public static float[] calculateSizeInBound(float imgWidth, float imgHeight, float maxWidth, float maxHeight) {		
		float kw = imgWidth / maxWidth;
		float kh = imgHeight / maxHeight;
		if (kw > kh) {
			maxHeight = imgHeight / kw;
		} else {
			maxWidth = imgWidth / kh;
		}
		return new float[] { maxWidth, maxHeight };
	}
	
	// Change image dimensions out of rect.
	public static float[] calculateSizeOutBound(float imgWidth, float imgHeight, float boundWidth, float boundHeight) {		
		float kw = imgWidth / boundWidth;
		float kh = imgHeight / boundHeight;
		if (kw > kh) {
			imgHeight = boundHeight * kw;
		} else {
			imgWidth = boundWidth * kh;
		}
		return new float[] { imgWidth, imgHeight };
	}
}
