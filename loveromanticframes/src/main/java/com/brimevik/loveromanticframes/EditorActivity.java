/*
 * Shows the user's photo beneath a selected frame and lets the user drag, pinch-zoom and rotate
 * the photo by touch. It then renders photo and frame together into a JPEG, saves it under the
 * public Pictures folder and can share it. The photo path is read from shared preferences, and the
 * frame is taken from DataBase.frames at the intent's "id" extra. Touch gestures build the
 * ImageView's image matrix; saving reads that matrix back and rescales it to the frame's output
 * size, so the saved picture keeps the on-screen placement. Menu taps arrive through
 * OnMainMenuListener, and refresh and onDestroy copy the original image into app storage and point
 * the temporary path at that copy.
 */
package com.brimevik.loveromanticframes;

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

/**
 * Activity for photo editing.
 */
public class EditorActivity extends Activity implements View.OnTouchListener, OnMainMenuListener {

    private int angle = 0;
    private int zoom = 50;
    // these matrices will be used to scale points of the image
    Matrix matrix = new Matrix();
    /**
     * Captured from the ImageView in onCreate and handed back to it by onRefreshItemClick to undo
     * the user's gestures.
     */
    Matrix initialMatrix = new Matrix();
    /**
     * Snapshot of matrix at gesture start. Every ACTION_MOVE rebuilds matrix from it, so offset,
     * scale and rotation are measured from the start of the gesture instead of compounding on each
     * event.
     */
    Matrix savedMatrix = new Matrix();

    // we can be in one of these 3 states
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    /**
     * Set to DRAG by ACTION_DOWN and to ZOOM by a second finger spaced more than 5 px away. It
     * goes back to NONE when any finger lifts.
     */
    int mode = NONE;

    // remember some things for zooming
    PointF start = new PointF();
    /**
     * Pivot for scaling and rotation, fixed at the midpoint of the two fingers when the second one
     * touches down.
     */
    PointF mid = new PointF();
    /**
     * Finger spacing when the second finger touches down; a later spacing of 150 px against 100 px
     * here gives a scale of 1.5.
     */
    float oldDist = 1f;
    /**
     * True while a second finger is down; only then does ACTION_MOVE in ZOOM mode apply rotation.
     */
    boolean lastEvent = false;
    // rotation vars
    float lastRotationAngle = 0;
    /**
     * Both are in degrees; each move rotates by newRotationAngle minus lastRotationAngle, the
     * baseline taken when the second finger touched down.
     */
    float newRotationAngle = 0;
    GoogleAnalyticsTracker tracker;
    private InterstitialAd interstitial;
    /**
     * Created only when an interstitial isn't ready and null until then, which onBackPressed
     * checks.
     */
    Appnext appnext;

    /**
     * Photo from the temporary path; BitmapFactory.decodeFile returns null if the file is missing
     * or can't be decoded, which leaves the view empty.
     */
    private Bitmap bMap;

    /**
     * ImageView showing the photo being edited.
     */
    private ImageView img;

    private Bitmap origBitMap;

    /**
     * Id of current frame.
     */
    private int id;

    /**
     * Intent that started this activity.
     */
    private Intent intent;

    /**
     * Path to image file.
     */
    private String path;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which is why these calls come
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.editor);

        // The tag given here is how showMainMenu and hideMainMenu find this fragment again.
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        MainToolsMenuFragment fragment = new MainToolsMenuFragment();
        fragmentTransaction.replace(R.id.menu_fragment_container, fragment, "mainToolsMenuFragment");
        fragmentTransaction.commit();

        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.start("YOUR_ANALYTICS_ID", this);
        tracker.trackPageView("/kff_editor");
        tracker.dispatch();

        intent = getIntent();
        // With no "id" extra the frame at index 0 is used; with no stored path, the empty string
        // gives decodeFile nothing to load.
        id = intent.getIntExtra("id", 0);
        SharedPreferences settings = getSharedPreferences(StartActivity.PHF_PREFS_FILENAME, Context.MODE_PRIVATE);
        path = settings.getString(StartActivity.PHF_TMP_IMAGE_PATH, "");

        img = (ImageView) findViewById(R.id.img);
        img.setDrawingCacheEnabled(true);
        img.setOnTouchListener(this);
        // Keeps the view's matrix from before any touch so a refresh can restore it.
        initialMatrix = img.getImageMatrix();

        bMap = BitmapFactory.decodeFile(path);
        img.setImageBitmap(bMap);


        ImageView frame = (ImageView) findViewById(R.id.frame);
        // The frame sits in a separate ImageView that has no touch listener, so gestures move only
        // the photo.
        Bitmap frameBitMap = BitmapFactory.decodeResource(getResources(), DataBase.frames[id]);
        frame.setImageBitmap(frameBitMap);

        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("YOUR_AD_UNIT_ID");
        AdRequest interstitialAdRequest = new AdRequest.Builder().build();
        // Loaded here so it has time to be ready when a save or share calls displayInterstitial.
        interstitial.loadAd(interstitialAdRequest);

    }

    /**
     * Shows the interstitial if it has finished loading; otherwise it falls back to an Appnext
     * bubble, creating a new one on each such call.
     */
    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        } else {
            appnext = new Appnext(this);
            appnext.setAppID("YOUR_APPNEXT_APP_ID");
            appnext.showBubble();
        }
    }

    @Override
    public void onBackPressed() {
        // A visible bubble takes the first back press, and only the next one leaves the activity.
        if((appnext != null) && (appnext.isBubbleVisible()))  {
            appnext.hideBubble();
        }  else  {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageView view = (ImageView) v;
        // setImageMatrix only takes effect in MATRIX scale type, so the first touch switches the
        // view away from whatever fitting it used.
        view.setScaleType(ImageView.ScaleType.MATRIX);
        float scale;

        // Masking drops the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP match
        // for any finger.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mode = DRAG;

                // Starts from the view's current matrix, which includes any fitting the view
                // applied or the reset done by refresh.
                matrix.set(view.getImageMatrix());
                savedMatrix.set(matrix);
                start.set(event.getX(), event.getY());
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(event);
                // Fingers closer than 5 px don't start a pinch, which keeps the later newDist /
                // oldDist division away from near-zero spacings; in that case the mode stays DRAG.
                if (oldDist > 5f) {
                    mode = ZOOM;
                    midPoint(mid, event);
                    savedMatrix.set(matrix);
                }
                lastEvent = true;
                // Recorded even when no pinch starts, but rotation is applied only in ZOOM mode.
                lastRotationAngle = rotationAngle(event);
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Lifting either finger ends the gesture; the remaining finger doesn't drag until
                // a fresh ACTION_DOWN.
                mode = NONE;
                lastEvent = false;
                break;

            case MotionEvent.ACTION_UP:
                mode = NONE;
                break;

            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    matrix.set(savedMatrix);
                    // The offset is measured from the first touch: down at (100,100) and now at
                    // (130,90) translates the saved matrix by (30,-10).
                    matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                } else if (mode == ZOOM) {
                    float newDist = spacing(event);
                    matrix.set(savedMatrix);

                    // A spacing of 5 px or less skips scaling for this event, but rotation still
                    // applies.
                    if (newDist > 5f) {
                        scale = newDist / oldDist;
                        matrix.postScale(scale, scale, mid.x, mid.y);
                    }

                    if (lastEvent) {
                        newRotationAngle = rotationAngle(event);
                        float angle = newRotationAngle - lastRotationAngle;
                        // Rotates about the same midpoint as the scale, after it. When atan2
                        // crosses ±180 degrees the angle jumps by 360, which yields the same
                        // matrix.
                        matrix.postRotate(angle, mid.x, mid.y);
                    }

                }
                break;
        }

        // The matrix is applied after every action, and returning true consumes ACTION_DOWN so the
        // view keeps receiving the rest of the gesture.
        view.setImageMatrix(matrix);
        return true;
    }

    /**
     * Angle in degrees, from -180 to 180, of the line from the second pointer to the first. It
     * needs two pointers, which are present on ACTION_POINTER_DOWN and in ZOOM mode.
     */
    public float rotationAngle(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    // Determine the space between the first two fingers
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        // Euclidean distance: offsets of 30 and 40 px give 50.
        return (float) Math.sqrt(x * x + y * y);
    }

    // Calculate the mid point of the first two fingers
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        // Fingers at (100,200) and (300,400) give (200,300).
        point.set(x / 2, y / 2);
    }

    /**
     * Fits defWidth x defHeight inside dWidth x dHeight and keeps its aspect ratio. The side with
     * the larger ratio to the bound is set to the bound, and the other side is divided by that
     * ratio. For 1000x500 into 500x500, prZoom is 2 and dPrZoom is 1, giving 500x250; equal sizes
     * are returned unchanged.
     */
    private float[] resizeImg(ImageView img, float defWidth, float defHeight, float dWidth, float dHeight) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) img.getLayoutParams();
        float prZoom, newWidth = defWidth, newHeight = defHeight;
        prZoom = newWidth / dWidth;
        float dPrZoom = newHeight / dHeight;

        if (defWidth != dWidth || defHeight != dHeight) {
            if (prZoom > dPrZoom) {
                newWidth = dWidth;
                newHeight /= prZoom;
            } else {
                newHeight = dHeight;
                newWidth /= dPrZoom;
            }
        }
        return new float[]{newWidth, newHeight};
    }

    @Override
    public void showMainMenu() {
        final MainToolsMenuFragment mainToolsMenuFragment = (MainToolsMenuFragment) getFragmentManager().findFragmentByTag("mainToolsMenuFragment");
        // Depends on the fragment's view already existing, since its view field is set in
        // onCreateView.
        mainToolsMenuFragment.view.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideMainMenu() {
        final MainToolsMenuFragment mainToolsMenuFragment = (MainToolsMenuFragment) getFragmentManager().findFragmentByTag("mainToolsMenuFragment");
        mainToolsMenuFragment.view.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onSaveItemClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Both buttons render and save the composed image first; Share then sends the file just
        // written, if it was.
        builder.setMessage("Save or Share photo").setCancelable(true).setPositiveButton("Save on SD", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                saveImageProcess();
                // The ad is shown after the save whether or not the file was written.
                displayInterstitial();
            }
        }).setNegativeButton("Share", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                File file = saveImageProcess();
                if (file != null) shareImg(file);
                displayInterstitial();
            }
        });
        AlertDialog alert = builder.create();
        alert.setOwnerActivity(this);
        alert.show();
    }

    /**
     * Renders the composed picture at the frame's output size and passes it to saveImage,
     * returning the saved file or null.
     */
    public File saveImageProcess() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Closes the colour correction panel before rendering.
        final ColorcorrectionToolsFragment fragment = (ColorcorrectionToolsFragment) fragmentManager.findFragmentByTag("colorcorrectionFragment");
        if (fragment != null && fragment.isVisible()) {
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commit();
        }

        SharedPreferences settings = getSharedPreferences(StartActivity.PHF_PREFS_FILENAME, Context.MODE_PRIVATE);
        // Read again instead of using the field, so a path updated by a refresh is picked up.
        String path = settings.getString(StartActivity.PHF_TMP_IMAGE_PATH, "");

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Keeps the frame at its pixel size instead of density-scaling it; these options are
        // passed only to the frame decode.
        options.inScaled = false;

        final Bitmap imgBitmap = BitmapFactory.decodeFile(path);
        final Bitmap frameBitmap = BitmapFactory.decodeResource(getResources(), DataBase.frames[id], options);

        Resources r = getResources();

        // fit the frame within 800x800
        final float[] newScaledFrameBitmapSize = StartActivity.calculateSizeInBound(frameBitmap.getWidth(), frameBitmap.getHeight(), StartActivity.MAX_CONTAINER_WIDTH, StartActivity.MAX_CONTAINER_HEIGHT);

        Matrix frameMatrix = new Matrix();
        // Scales the frame from its pixel size to the computed output size, so it fills the result
        // bitmap.
        frameMatrix.postScale(newScaledFrameBitmapSize[0] / frameBitmap.getWidth(), newScaledFrameBitmapSize[1] / frameBitmap.getHeight());

        // Bound computed from the scaled frame and the screen size; the translation below
        // subtracts half of its excess over the frame size.
        float newBoundSize[] = StartActivity.calculateSizeOutBound(newScaledFrameBitmapSize[0], newScaledFrameBitmapSize[1], r.getDisplayMetrics().widthPixels, r.getDisplayMetrics().heightPixels);

        final float[] imgBitmapSize = StartActivity.calculateSizeInBound(imgBitmap.getWidth(), imgBitmap.getHeight(),
                r.getDisplayMetrics().widthPixels, r.getDisplayMetrics().heightPixels);
        final float[] newImgBitmapSize = StartActivity.calculateSizeInBound(imgBitmap.getWidth(), imgBitmap.getHeight(),
                newBoundSize[0], newBoundSize[1]);

        Matrix newMatrix = new Matrix();
        newMatrix.set(img.getImageMatrix());
        // Rescales the on-screen placement from the size fitted to the screen to the size fitted
        // to that bound. A screen-fitted width of 1080 against 720 gives a factor of about 0.667.
        newMatrix.postScale(newImgBitmapSize[0] / imgBitmapSize[0], newImgBitmapSize[1] / imgBitmapSize[1]);
        // Shifts by half the bound's excess over the frame to centre the output window: a bound
        // 900 wide over a frame 800 wide moves the photo 50 px left.
        newMatrix.postTranslate(-(newBoundSize[0] - newScaledFrameBitmapSize[0]) / 2f, -(newBoundSize[1] - newScaledFrameBitmapSize[1]) / 2f);
        // The output takes the scaled frame's size, truncated to whole pixels.
        final Bitmap resultBitmap = Bitmap.createBitmap((int) newScaledFrameBitmapSize[0], (int) newScaledFrameBitmapSize[1], Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(resultBitmap);

        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        Log.e("BITMAP MATRIX", "" + newMatrix);
        // The photo is drawn first and the frame second, so the frame is painted over the photo.
        canvas.drawBitmap(imgBitmap, newMatrix, paint);
        canvas.drawBitmap(frameBitmap, frameMatrix, paint);

        return saveImage(resultBitmap, this);
    }

    /**
     * The file name uses the current time in ms, so each save creates a new file. null is
     * returned if writing failed.
     */
    public File saveImage(Bitmap bm, Context context) {
        // Per-app folder, named after the package, inside the shared Pictures directory.
        File saveDir = new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getApplicationContext().getPackageName());


        File photo = new File(saveDir,
                String.format("photo_%s.jpg", System.currentTimeMillis()));
        // create the directory if it doesn't exist
        if (!saveDir.exists()) {
            // If creating the folder fails, opening the file below throws, and the catch returns
            // null.
            saveDir.mkdirs();
        }

        try {
            // Compresses into memory first, then writes the whole byte array to the file in one
            // call.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(); // stream to write to

            bm.compress(Bitmap.CompressFormat.JPEG, 90,
                    bytes);              // converts the image format
            FileOutputStream fo = new FileOutputStream(photo);
            try {
                fo.write(bytes.toByteArray());   // writes the image to a file
            } finally {
                fo.close();
            }
            // Asks the media scanner to index the new file so galleries list it; the completion
            // callback does nothing.
            MediaScannerConnection.scanFile(
                    context,
                    new String[]{photo.getAbsolutePath()},
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {

                        }
                    });
            Toast.makeText(context, "Image saved successfully.", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            e.printStackTrace();
            // Shows the exception text; the null returned next makes the Share button skip
            // sharing.
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
            return null;
        }
        return photo;
    }

    public void shareImg(File file) {
        Intent share = new Intent(Intent.ACTION_SEND);

        share.setType("image/jpeg");

        // Shares a file URI to the photo, and the chooser lets the user pick the target app.
        Uri uri = Uri.fromFile(file);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(share, "Share photo"));
    }

    @Override
    public void onRefreshItemClick() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        final ColorcorrectionToolsFragment fragment = (ColorcorrectionToolsFragment) fragmentManager.findFragmentByTag("colorcorrectionFragment");
        if (fragment != null && fragment.isVisible()) {
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commit();
        }


        try {
            SharedPreferences settings = getSharedPreferences(StartActivity.PHF_PREFS_FILENAME, Context.MODE_PRIVATE);
            String path = settings.getString(StartActivity.PHF_IMAGE_PATH, "");
            Bitmap refreshBitmap = BitmapFactory.decodeFile(path);
            if (refreshBitmap == null) return; // No original to put back.
            // The name is fixed, so each refresh overwrites the previous copy.
            File tmp_small_photo = new File(getFilesDir(), "tmp_small_cache_fphf.jpg");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            refreshBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes); // converts the image format
            FileOutputStream fo = new FileOutputStream(tmp_small_photo);
            try {
                fo.write(bytes.toByteArray());   // writes the image to a file
            } finally {
                fo.close();
            }
            // FIT_CENTER plus the initial matrix puts the view back as it was before any touch;
            // the next touch switches to MATRIX again.
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            img.setImageBitmap(refreshBitmap);
            img.setImageMatrix(initialMatrix);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(StartActivity.PHF_TMP_IMAGE_PATH, tmp_small_photo.getPath());
            // apply writes the preference asynchronously.
            editor.apply();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onColorCorrectionItemClick() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        final ColorcorrectionToolsFragment fragment = (ColorcorrectionToolsFragment) fragmentManager.findFragmentByTag("colorcorrectionFragment");
        if (fragment != null && fragment.isVisible()) {
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commit();
        } else {
            ColorcorrectionToolsFragment fragment1 = new ColorcorrectionToolsFragment();
            fragmentTransaction.replace(R.id.submenu_fragment_container, fragment1, "colorcorrectionFragment");
            fragmentTransaction.commit();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            SharedPreferences settings = getSharedPreferences(StartActivity.PHF_PREFS_FILENAME, Context.MODE_PRIVATE);
            String path = settings.getString(StartActivity.PHF_IMAGE_PATH, "");
            Bitmap bMap = BitmapFactory.decodeFile(path);
            if (bMap == null) return; // No original to copy.
            File tmp_small_photo = new File(getFilesDir(), "tmp_small_cache_fphf.jpg");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bMap.compress(Bitmap.CompressFormat.JPEG, 100, bytes); // converts the image format
            FileOutputStream fo = new FileOutputStream(tmp_small_photo);
            try {
                fo.write(bytes.toByteArray());   // writes the image to a file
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
