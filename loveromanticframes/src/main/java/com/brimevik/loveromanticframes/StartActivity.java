/*
 * Lets the user pick a gallery image or take a camera photo, then turns it into a downscaled,
 * correctly rotated JPEG and opens FramesGrid. Both buttons launch a system activity with a
 * request code. onActivityResult resolves the returned URI to a file path, stores it in
 * selectedImagePath and calls photoTaken, which reads that field. photoTaken decodes the file,
 * limits it to 1200x1200, applies the EXIF rotation, writes two copies to app-private storage,
 * saves their paths in shared preferences and starts FramesGrid. The static size helpers fit or
 * enclose one rectangle in another while keeping its aspect ratio.
 */
package com.brimevik.loveromanticframes;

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

public class StartActivity extends Activity {

    // Request codes for startActivityForResult
    private static final int CHOOSE_PHOTO = 1;
    private static final int CAPTURE_PHOTO = 2;

    /**
     * Name of the private preferences file and the two keys under which photoTaken saves the
     * output file paths.
     */
    public static final String PHF_PREFS_FILENAME = "phf_prefs_filename";
    public static final String PHF_TMP_IMAGE_PATH = "phf_tmp_image_path";
    public static final String PHF_IMAGE_PATH = "phf_image_path";

    /**
     * Pixel bounds for the saved image; calculateSize shrinks anything larger to fit inside them.
     */
    public static final int MAX_IMAGE_WIDTH = 1200;
    public static final int MAX_IMAGE_HEIGHT = 1200;

    public static final int MAX_CONTAINER_WIDTH = 800;
    public static final int MAX_CONTAINER_HEIGHT = 800;

    // Used for Google Analytics
    GoogleAnalyticsTracker tracker;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //full screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Title removal and fullscreen are applied before setContentView, because
        // requestWindowFeature must be called before content is set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Google analytics
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.start("UA-00000000-0", this);
		tracker.trackPageView("/kff_start");
        tracker.dispatch();

        setContentView(R.layout.start);

        final Button choosePhotoButton = (Button) findViewById(R.id.ButtonChoosePhoto);
        choosePhotoButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
            	choosePhoto();
            }
        });

        final Button capturePhotoButton = (Button) findViewById(R.id.ButtonCapturePhoto);
        capturePhotoButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
            	capturePhoto();
            }
        });

    }
    
    
    
    //============================Start - appnext==============================
    
    Appnext appnext;
    
    /**
     * While the Appnext bubble is showing, Back only hides it; otherwise Back is handled as usual.
     */
    public void onBackPressed(){
    	if(appnext != null && appnext.isBubbleVisible()) {
    		appnext.hideBubble();
    	} else{
    		super.onBackPressed();	
    	}    	
    }
    protected void onResume(){
        super.onResume();
        // appnext is created at most once per activity instance, so later resumes leave an
        // existing instance alone.
        if(appnext == null){
        	Random rand = new Random();
            if( rand.nextInt(2) == 1000) {
                appnext = new Appnext(this);
                appnext.setAppID("YOUR_APPNEXT_APP_ID");
                appnext.showBubble();
            }
        }    	
    }
    
    //============================End - appnext==============================

    public void choosePhoto() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The result returns to onActivityResult tagged CHOOSE_PHOTO.
        startActivityForResult(photoPickerIntent, CHOOSE_PHOTO);
    }

    public void capturePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // No output location is given, so the result carries only whatever data URI the camera app
        // chooses to return.
        startActivityForResult(intent, CAPTURE_PHOTO);
    }

    @Override
    // Listen for results.
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {

        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // Both request codes follow the same path: resolve a file path from the returned URI, then
        // process it. An answer without a URI (a camera given no output location) is ignored.
        switch (requestCode) {
            case CHOOSE_PHOTO:
                if (resultCode == RESULT_OK && imageReturnedIntent != null && imageReturnedIntent.getData() != null) {
                    Uri selectedImageUri = imageReturnedIntent.getData();
                    // The field must be set before photoTaken runs, because photoTaken reads it
                    // rather than taking a parameter; it may be null when no path is found.
                    selectedImagePath = getRealPathFromURI(selectedImageUri);
                    photoTaken();
                } break;
            case CAPTURE_PHOTO:
                if (resultCode == RESULT_OK && imageReturnedIntent != null && imageReturnedIntent.getData() != null) {
            		Uri selectedImageUri = imageReturnedIntent.getData();
            		selectedImagePath = this.getRealPathFromURI(selectedImageUri);
            		photoTaken();
                }
        }
    }

	private String getRealPathFromURI(Uri contentURI) {
        // A null projection returns all columns, so the DATA column is looked up by name
        // afterwards.
        Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
        String result;
    	if (cursor == null) 
    		result = contentURI.getPath(); // No provider row; use the URI path directly
    	else {
    		boolean hasRow = cursor.moveToFirst(); 
    		// Reads the file path from the DATA column of the first row; null without either.
    		int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
    		result = hasRow && idx >= 0 ? cursor.getString(idx) : null; 
    		cursor.close();
    	}
        return result;
	}
	
	private String selectedImagePath;
	private void photoTaken() {
        Bitmap bMap;
        // An IOException from reading EXIF or writing the files is printed, and the method ends
        // without starting FramesGrid, leaving the user on this screen.
        try {
            // The full-resolution bitmap is decoded here; the size reduction happens only later,
            // through the matrix.
            bMap = BitmapFactory.decodeFile(selectedImagePath);
            if (bMap == null) return; // Not an image, or no path was found.
            // Example: a 3000x2000 photo gives imgSize 1200x800.
            float[] imgSize = calculateSize(bMap.getWidth(), bMap.getHeight());
            Matrix matrix = new Matrix();
            ExifInterface exif = new ExifInterface(selectedImagePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            int rotationAngle = 0;
            // Any other value, including the default 1 when the tag is absent, leaves the image
            // unrotated.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) { rotationAngle = 90; }
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) { rotationAngle = 180; }
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) { rotationAngle = 270; }
            // Each scale factor is target over source for its axis, e.g. 1200/3000 = 0.4 and
            // 800/2000 = 0.4, so the aspect ratio is kept.
            matrix.postScale(imgSize[0] / bMap.getWidth(), imgSize[1] / bMap.getHeight());
            // The rotation is applied after the scale, about the centre of the scaled image; for
            // 90 or 270 degrees the output's width and height swap, e.g. to 800x1200.
            matrix.postRotate(rotationAngle, imgSize[0]/2, imgSize[1]/2);
            Bitmap rotatedBitmap = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(), bMap.getHeight(), matrix, true);

            // Both files are in app-private storage and are overwritten by each new photo.
            File small_photo = new File(getFilesDir(), "small_cache_fphf.jpg");
            File tmp_small_photo = new File(getFilesDir(), "tmp_small_cache_fphf.jpg");

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            FileOutputStream fo = new FileOutputStream(small_photo);
            try {
                fo.write(bytes.toByteArray());
            } finally {
                fo.close();
            }

            // The same bitmap is encoded again with the same settings into a second, separate
            // file.
            ByteArrayOutputStream bytes1 = new ByteArrayOutputStream();
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes1);
            FileOutputStream fo1 = new FileOutputStream(tmp_small_photo);
            try {
                fo1.write(bytes1.toByteArray());
            } finally {
                fo1.close();
            }

            // apply updates the preferences in memory at once and writes them to disk in the
            // background, so the new paths are already stored when FramesGrid starts.
            SharedPreferences.Editor editor = getSharedPreferences(PHF_PREFS_FILENAME, MODE_PRIVATE).edit();
            editor.putString(PHF_IMAGE_PATH, small_photo.getPath());
            editor.putString(PHF_TMP_IMAGE_PATH, tmp_small_photo.getPath());
            editor.apply();

            Intent myIntent = new Intent(getApplicationContext(), FramesGrid.class);
            startActivity(myIntent);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shrinks by the larger overflow ratio, keeping the aspect ratio; a size within both bounds is
     * returned unchanged and never enlarged. Example: 2400x1000 gives kw 2 and kh 0.83, so the
     * result is 1200x500.
     */
    public static float[] calculateSize(float width, float height) {
        float kw = width / MAX_IMAGE_WIDTH;
        float kh = height / MAX_IMAGE_HEIGHT;
        if (width > MAX_IMAGE_WIDTH || height > MAX_IMAGE_HEIGHT) {
            if (kw > kh) {
                width = MAX_IMAGE_WIDTH;
                height = height / kw;
            } else {
                height = MAX_IMAGE_HEIGHT;
                width = width / kh;
            }
        }
        return new float[]{width, height};
    }

    /**
     * Fits the size into the box while keeping its aspect ratio, enlarging as well as shrinking:
     * the side with the larger ratio takes its limit. Example: 1000x500 in 800x800 gives kw 1.25,
     * so the result is 800x400; 400x200 also gives 800x400.
     */
    public static float[] calculateSizeInBound(float width, float height, float maxWidth, float maxHeight) {
        float kw = width / maxWidth;
        float kh = height / maxHeight;
        if (kw > kh) { maxHeight = height / kw; } else { maxWidth = width / kh; }
        return new float[]{maxWidth, maxHeight};
    }

    /**
     * Keeps one input side and lengthens the other so the result has the box's aspect ratio and
     * encloses the input. Example: 1000x500 with 800x800 gives kw 1.25 over kh 0.625, so height
     * becomes 800*1.25 = 1000 and the result is 1000x1000.
     */
    public static float[] calculateSizeOutBound(float width, float height, float maxWidth, float maxHeight) {
        float kw = width / maxWidth;
        float kh = height / maxHeight;
        if (kw > kh) { height = maxHeight * kw; } else { width = maxWidth * kh; }
        return new float[]{width, height};
    }


}
