/*
 * Runs the app's jobs under Robolectric. It feeds the start screen's pick and capture requests
 * with generated JPEGs and checks the scaled copies saved in the app's files and named in shared
 * preferences. It then uses the frame grid and the editor: gestures, colour tools, refresh, save,
 * share, the bubble and back. photo feeds answer and answer feeds editor, so most editor tests
 * share one 2000x1000 photo cached at 1200x600 whose right half is PHOTO; checks at x 900 read
 * that half. The final tests call the static size and colour helpers with small worked numbers.
 */
package com.brimevik.loveromanticframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The jobs of ../shared/JOBS.md, driven as a user would, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

	/**
	 * Channels 100, 150 and 199 differ sharply from the red left half, so one pixel shows which
	 * half landed where.
	 */
	static final int PHOTO = Color.rgb(0x64, 0x96, 0xc7);

	/**
	 * The same application context builds intents, opens the preference file and gives the files
	 * folder the cache paths are compared with.
	 */
	Context app = RuntimeEnvironment.getApplication();

	/** A JPEG w x h, red on its left half and PHOTO on the right, with the EXIF orientation given (0: none). */
	File photo(int w, int h, int orientation) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(PHOTO);
		Paint red = new Paint();
		red.setColor(Color.RED);
		// The red part covers w / 2 columns, rounded down, so for an odd width the PHOTO half is
		// one column wider.
		new Canvas(bitmap).drawRect(0, 0, w / 2, h, red);
		File file = File.createTempFile("photo", ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		// Full quality keeps JPEG error within the 4 per channel that the colour checks allow.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		// The tag is written into the closed file through ExifInterface; 0 leaves the photo
		// untagged.
		if (orientation != 0) {
			ExifInterface exif = new ExifInterface(file.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
			exif.saveAttributes();
		}
		return file;
	}

	/** Presses a start button and answers its request with data; returns the next started intent. */
	Intent answer(StartActivity start, int button, Uri data) {
		start.findViewById(button).performClick();
		// The reply travels back through the request the press started, so the activity sees it as
		// that request's answer.
		Intent request = shadowOf(start).getNextStartedActivityForResult().intent;
		// RESULT_OK with data as the URI; a null data arrives as an intent without a URI.
		shadowOf(start).receiveResult(request, Activity.RESULT_OK, new Intent().setData(data));
		// What the start screen launches next, such as the frame grid, is handed back to the
		// caller.
		return shadowOf(start).getNextStartedActivity();
	}

	/** The photo as picked through the start screen, then the editor opened on frame id. */
	EditorActivity editor(int id) throws Exception {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Picking through the start screen first puts the scaled copies and their preference
		// entries in place for the editor.
		answer(start, R.id.ButtonChoosePhoto, Uri.fromFile(photo(2000, 1000, 0)));
		// The frame index travels as the int extra "id", as it does from the frame grid.
		Intent intent = new Intent(app, EditorActivity.class).putExtra("id", id);
		EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
		// Runs whatever is still queued on the main looper after setup, so the editor's views are
		// filled before the caller reads them.
		ShadowLooper.idleMainLooper();
		return editor;
	}

	SharedPreferences prefs() {
		// The name and mode must match the file the app keeps its image paths in; otherwise
		// lookups here return the default.
		return app.getSharedPreferences("phf_prefs_filename", Context.MODE_PRIVATE);
	}

	static int pixel(String path, int x, int y) {
		// decodeFile yields null for a missing or undecodable file, so such a path fails with a
		// NullPointerException.
		return BitmapFactory.decodeFile(path).getPixel(x, y);
	}

	static int shown(ImageView view, int x, int y) {
		// The cast needs a BitmapDrawable in the view; other drawables fail here.
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(x, y);
	}

	static void assertColor(int expected, int actual) {
		// Shifts 0, 8 and 16 compare blue, green and red within 4 each. Alpha is skipped, and a
		// failure prints the actual colour in hex.
		for (int shift = 0; shift < 24; shift += 8) {
			assertEquals(Integer.toHexString(actual), expected >> shift & 255, actual >> shift & 255, 4);
		}
	}

	/** Opens the colour panel and the tool at index; returns its seek bar. */
	SeekBar tool(EditorActivity editor, int index) {
		editor.findViewById(R.id.colorCorrectionButton).performClick();
		// Lets the click's queued work run before the submenu is searched.
		ShadowLooper.idleMainLooper();
		// The tool is looked up by view id, so index must be the id on its button; 0 and 2 are
		// used below.
		editor.findViewById(R.id.submenu).findViewById(index).performClick();
		// The seek bar is found by its tag within the panel container.
		return (SeekBar) editor.findViewById(R.id.submenu_fragment_container).findViewWithTag("toolSeekBar");
	}

	File saveWith(EditorActivity editor, int which) {
		editor.findViewById(R.id.saveButton).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Checks that the newest dialog is the save dialog before a button is pressed.
		assertEquals("Save or Share photo", shadowOf(dialog).getMessage().toString());
		dialog.getButton(which).performClick();
		// Lets the save complete its queued work before the folder is listed.
		ShadowLooper.idleMainLooper();
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				app.getPackageName());
		// The JPEG is expected under Pictures in a folder named after the package. A folder that
		// was never made gives null here and fails the length check.
		File[] saved = dir.listFiles();
		// Only one file may be there, so an earlier save left in the folder fails this.
		assertEquals(1, saved.length);
		// The name must be photo_, then digits, then .jpg.
		assertTrue(saved[0].getName().matches("photo_\\d+\\.jpg"));
		return saved[0];
	}

	@Test
	public void startScreenIsFullScreenWithTwoButtonsAndReportsThePageView() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertEquals("Choose photo", ((Button) start.findViewById(R.id.ButtonChoosePhoto)).getText().toString());
		assertEquals("Capture photo", ((Button) start.findViewById(R.id.ButtonCapturePhoto)).getText().toString());
		// Full screen is checked as a single bit of the window flags.
		assertTrue((start.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		boolean reported = false;
		// One entry under the tag with this exact message is enough; the rest are ignored.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalyticsTracker")) {
			reported |= item.msg.equals("trackPageView /kff_start");
		}
		assertTrue(reported);
	}

	@Test
	public void chosenPhotoIsScaledCachedTwiceAndOpensTheGrid() throws Exception {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		start.findViewById(R.id.ButtonChoosePhoto).performClick();
		// Peeking keeps the request queued; answer presses again and consumes the next one.
		assertEquals(Intent.ACTION_PICK, shadowOf(start).peekNextStartedActivityForResult().intent.getAction());
		Intent next = answer(start, R.id.ButtonChoosePhoto, Uri.fromFile(photo(2000, 1000, 0)));
		assertEquals(FramesGrid.class.getName(), next.getComponent().getClassName());
		// Even slots hold preference keys, and each following slot holds the file name that key
		// must point to in the files folder.
		String[] keys = {"phf_image_path", "small_cache_fphf.jpg", "phf_tmp_image_path", "tmp_small_cache_fphf.jpg"};
		for (int i = 0; i < 4; i += 2) {
			String path = prefs().getString(keys[i], "");
			assertEquals(new File(app.getFilesDir(), keys[i + 1]).getPath(), path);
			Bitmap cached = BitmapFactory.decodeFile(path);
			// 2000x1000 is reduced to 1200x600, the longer side capped at 1200 with the ratio
			// kept, matching calculateSize in sizeRules.
			assertEquals(1200, cached.getWidth());
			assertEquals(600, cached.getHeight());
			// Column 900 is beyond 600, inside the PHOTO half.
			assertColor(PHOTO, cached.getPixel(900, 300));
		}
	}

	@Test
	public void capturedPhotoGoesTheSameWay() throws Exception {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		start.findViewById(R.id.ButtonCapturePhoto).performClick();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(start).peekNextStartedActivityForResult().intent.getAction());
		Intent next = answer(start, R.id.ButtonCapturePhoto, Uri.fromFile(photo(300, 200, 0)));
		assertEquals(FramesGrid.class.getName(), next.getComponent().getClassName());
		// A width of 300 is below the 1200 cap and stays as it is.
		assertEquals(300, BitmapFactory.decodeFile(prefs().getString("phf_tmp_image_path", "")).getWidth());
		// A camera that answers with no URI leaves the start screen as it is.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, answer(start, R.id.ButtonCapturePhoto, null).getAction());
	}

	/** A gallery whose one row has a DATA column that points at the photo. */
	public static class Gallery extends ContentProvider {
		/**
		 * Assigned before the provider is registered; each query hands back this path.
		 */
		static String data;
		public boolean onCreate() { return true; }
		/**
		 * Every argument is ignored; the answer is always one row with just the DATA column.
		 */
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			cursor.addRow(new Object[] {data});
			return cursor;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void contentUriIsReadThroughTheDataColumnAndCanceledOrUnreadablePickDoesNothing() throws Exception {
		Gallery.data = photo(100, 80, 0).getPath();
		// This authority has to equal the host of the content URI used below.
		Robolectric.setupContentProvider(Gallery.class, "gallery");
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		answer(start, R.id.ButtonChoosePhoto, Uri.parse("content://gallery/images/7"));
		// 100x80 is under the cap, so a height of 80 proves the photo was read through the DATA
		// column.
		assertEquals(80, BitmapFactory.decodeFile(prefs().getString("phf_image_path", "")).getHeight());

		start.findViewById(R.id.ButtonChoosePhoto).performClick();
		Intent request = shadowOf(start).getNextStartedActivityForResult().intent;
		// A cancelled pick arrives with no data.
		shadowOf(start).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals(Intent.ACTION_PICK, shadowOf(start).getNextStartedActivity().getAction());
		// So does a file that is no image.
		assertEquals(Intent.ACTION_PICK, answer(start, R.id.ButtonChoosePhoto, Uri.fromFile(File.createTempFile("note", ".txt"))).getAction());
	}

	@Test
	public void exifOrientationSixTurnsThePhoto() throws Exception {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Orientation 6 asks for a clockwise quarter turn of the 200x100 photo.
		answer(start, R.id.ButtonChoosePhoto, Uri.fromFile(photo(200, 100, ExifInterface.ORIENTATION_ROTATE_90)));
		String path = prefs().getString("phf_image_path", "");
		Bitmap cached = BitmapFactory.decodeFile(path);
		// The turn swaps the sides: 200x100 becomes 100x200.
		assertEquals(100, cached.getWidth());
		assertEquals(200, cached.getHeight());
		// The red left half turns to the top.
		assertColor(Color.RED, cached.getPixel(50, 20));
		// The lower half now holds what was the right half.
		assertColor(PHOTO, cached.getPixel(50, 180));
	}

	@Test
	public void gridShowsEachIconAndTappingOneOpensTheEditorOnIt() {
		FramesGrid grid = Robolectric.buildActivity(FramesGrid.class).setup().get();
		GridView view = (GridView) grid.findViewById(R.id.framesGrid);
		assertEquals(DataBase.icons.length, view.getAdapter().getCount());
		// With no convertView, the adapter builds a new ImageView for position 4.
		ImageView icon = (ImageView) view.getAdapter().getView(4, null, view);
		// The shadow keeps the resource the drawable came from, linking cell 4 to
		// DataBase.icons[4].
		assertEquals(DataBase.icons[4], shadowOf(icon.getDrawable()).getCreatedFromResId());
		// Clicks position 4 with id 4 and no view, which goes to the grid's item click listener.
		view.performItemClick(null, 4, 4);
		Intent next = shadowOf(grid).getNextStartedActivity();
		assertEquals(EditorActivity.class.getName(), next.getComponent().getClassName());
		// The default -1 keeps a missing extra from passing as 0.
		assertEquals(4, next.getIntExtra("id", -1));
	}

	@Test
	public void editorShowsThePhotoUnderTheChosenFrameWithBannerAndMenu() throws Exception {
		EditorActivity editor = editor(7);
		// The frame resource is decoded here to compare the shown frame against.
		Bitmap frame = BitmapFactory.decodeResource(editor.getResources(), DataBase.frames[7]);
		ImageView frameView = (ImageView) editor.findViewById(R.id.frame);
		// A corner must match the frame, and the centre must have alpha 0 so the photo shows
		// through it.
		assertColor(frame.getPixel(2, 2), shown(frameView, 2, 2));
		assertEquals(0, Color.alpha(shown(frameView, frame.getWidth() / 2, frame.getHeight() / 2)));
		// (900, 300) lies in the PHOTO half of the cached photo.
		assertColor(PHOTO, shown((ImageView) editor.findViewById(R.id.img), 900, 300));
		assertEquals(View.VISIBLE, editor.findViewById(R.id.adView).getVisibility());
		for (int button : new int[] {R.id.refreshButton, R.id.colorCorrectionButton, R.id.saveButton}) {
			assertTrue(editor.findViewById(button).isShown());
		}
	}

	static MotionEvent touch(int action, float... xy) {
		// Each x, y pair makes one pointer; a leftover odd value is ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Ids equal indexes, so pointer 1 is always the second pair.
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Times are 0, meta and button state are empty, precision is 1, and device, edge, source
		// and flags are 0. The caller puts any pointer index into action.
		return MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	static void assertMatrix(Matrix expected, Matrix actual) {
		float[] e = new float[9], a = new float[9];
		expected.getValues(e);
		actual.getValues(a);
		for (int i = 0; i < 9; i++) {
			// All nine values must agree within 0.01; the message shows both matrices.
			assertEquals(expected + " vs " + actual, e[i], a[i], 0.01);
		}
	}

	@Test
	public void oneFingerDragsAndTwoFingersZoomAndTurnAboutTheirMidpoint() throws Exception {
		EditorActivity editor = editor(0);
		ImageView img = (ImageView) editor.findViewById(R.id.img);
		// A copy of the matrix before the gesture, onto which the expected steps are applied.
		Matrix expected = new Matrix(img.getImageMatrix());
		img.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		img.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 120, 140));
		// Moving one finger from (100, 100) to (120, 140) should move the image by 20 and 40.
		expected.postTranslate(20, 40);
		assertMatrix(expected, img.getImageMatrix());

		// Finger 1 comes down at (200, 100) while finger 0 rests at (100, 100).
		img.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
		img.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 0, 150, 200));
		// From 100 apart horizontally to 200 apart vertically about the midpoint (150, 100) is
		// scale 2 plus a 90 degree turn, which postRotate(-270) expresses.
		expected.postScale(2, 2, 150, 100);
		expected.postRotate(-270, 150, 100);
		assertMatrix(expected, img.getImageMatrix());

		// Lifting a finger ends the gesture: moving on changes nothing.
		img.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 0, 150, 200));
		// A single-finger move after the lift.
		img.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 10));
		assertMatrix(expected, img.getImageMatrix());
	}

	@Test
	public void colourPanelOpensAndClosesAndEachToolStartsAtTheMidpoint() throws Exception {
		EditorActivity editor = editor(0);
		editor.findViewById(R.id.colorCorrectionButton).performClick();
		ShadowLooper.idleMainLooper();
		LinearLayout submenu = (LinearLayout) editor.findViewById(R.id.submenu);
		// Four tools, titled in the order below.
		assertEquals(4, submenu.getChildCount());
		String[] titles = {"Brightness", "Contrast", "Saturation", "Temperature"};
		for (int i = 0; i < 4; i++) {
			submenu.getChildAt(i).performClick();
			View panel = editor.findViewById(R.id.submenu_tools);
			assertEquals(View.VISIBLE, panel.getVisibility());
			assertEquals(titles[i], ((TextView) panel.findViewWithTag("toolTitle")).getText().toString());
			// Each tool starts with its bar at 50, the midpoint.
			assertEquals(50, ((SeekBar) panel.findViewWithTag("toolSeekBar")).getProgress());
			// While a tool panel is open, the save button is hidden.
			assertFalse(editor.findViewById(R.id.saveButton).isShown());
			// The view with id 203 closes the tool, and the save button shows again.
			panel.findViewById(203).performClick();
			assertTrue(editor.findViewById(R.id.saveButton).isShown());
		}
		editor.findViewById(R.id.colorCorrectionButton).performClick();
		ShadowLooper.idleMainLooper();
		// Pressing the colour button a second time removes the submenu.
		assertNull(editor.findViewById(R.id.submenu));
	}

	@Test
	public void movingTheBarPreviewsAndFinishWritesTheWorkingPhoto() throws Exception {
		EditorActivity editor = editor(0);
		SeekBar bar = tool(editor, 0);
		// 80 is 30 over the midpoint 50, so the title shows 30 and every channel gains 30: 100,
		// 150 and 199 become 130, 180 and 229.
		bar.setProgress(80);
		assertEquals("Brightness: 30", ((TextView) editor.findViewById(R.id.submenu_tools).findViewWithTag("toolTitle")).getText().toString());
		ImageView img = (ImageView) editor.findViewById(R.id.img);
		assertColor(Color.rgb(0x82, 0xb4, 0xe5), shown(img, 900, 300));
		String working = prefs().getString("phf_tmp_image_path", "");
		// The bar only previews; the working file is still PHOTO.
		assertColor(PHOTO, pixel(working, 900, 300));
		// The view with id 204 saves the preview into the working file.
		editor.findViewById(204).performClick();
		assertColor(Color.rgb(0x82, 0xb4, 0xe5), pixel(prefs().getString("phf_tmp_image_path", ""), 900, 300));
		assertTrue(editor.findViewById(R.id.saveButton).isShown());
	}

	@Test
	public void cancelShowsTheWorkingPhotoUnchanged() throws Exception {
		EditorActivity editor = editor(0);
		// Tool 2 at 0 must push blue more than 10 below PHOTO's 199.
		tool(editor, 2).setProgress(0);
		ImageView img = (ImageView) editor.findViewById(R.id.img);
		assertTrue(Color.blue(shown(img, 900, 300)) < Color.blue(PHOTO) - 10);
		// After 203, the view and the working file both show PHOTO.
		editor.findViewById(203).performClick();
		assertColor(PHOTO, shown(img, 900, 300));
		assertColor(PHOTO, pixel(prefs().getString("phf_tmp_image_path", ""), 900, 300));
	}

	@Test
	public void refreshPutsTheOriginalAndItsFirstPlacementBack() throws Exception {
		EditorActivity editor = editor(0);
		ImageView img = (ImageView) editor.findViewById(R.id.img);
		// The first placement, compared again after refresh.
		Matrix first = new Matrix(img.getImageMatrix());
		// Brightness 100 is written with 204, the photo is dragged 50 px, and the panel is open
		// again, so refresh has three things to undo.
		tool(editor, 0).setProgress(100);
		editor.findViewById(204).performClick();
		img.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		img.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 100));
		editor.findViewById(R.id.colorCorrectionButton).performClick();
		ShadowLooper.idleMainLooper();

		editor.findViewById(R.id.refreshButton).performClick();
		ShadowLooper.idleMainLooper();
		// Refresh must close the panel, restore PHOTO in the working file and the view, and reset
		// the matrix.
		assertNull(editor.findViewById(R.id.submenu));
		assertColor(PHOTO, pixel(prefs().getString("phf_tmp_image_path", ""), 900, 300));
		assertColor(PHOTO, shown(img, 900, 300));
		assertMatrix(first, img.getImageMatrix());
	}

	@Test
	public void saveDrawsThePlacedPhotoUnderTheFrameIntoPictures() throws Exception {
		EditorActivity editor = editor(3);
		ImageView img = (ImageView) editor.findViewById(R.id.img);
		img.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		// A 100 px downward drag before saving.
		img.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 200));
		// The positive button saves without sharing.
		File saved = saveWith(editor, AlertDialog.BUTTON_POSITIVE);
		Bitmap result = BitmapFactory.decodeFile(saved.getPath());
		// The saved picture has to be 640x800.
		assertEquals(640, result.getWidth());
		assertEquals(800, result.getHeight());
		Bitmap frame = BitmapFactory.decodeResource(editor.getResources(), DataBase.frames[3]);
		assertColor(frame.getPixel(2, 2), result.getPixel(5, 5));
		// Dragged 100 px down on screen, the photo sits 200 px lower in the 640x800 result.
		assertColor(Color.BLACK, result.getPixel(480, 300));
		assertColor(PHOTO, result.getPixel(480, 600));
		// The saved path must go to the media scanner, and a toast must report success.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
		assertEquals("Image saved successfully.", ShadowToast.getTextOfLatestToast());
		// The interstitial never loads here, so the Appnext bubble shows instead.
		assertTrue(editor.appnext.isBubbleVisible());
	}

	@Test
	public void shareSavesThenOffersTheJpeg() throws Exception {
		EditorActivity editor = editor(0);
		// The negative button writes one file too, then shares it.
		File saved = saveWith(editor, AlertDialog.BUTTON_NEGATIVE);
		Intent chooser = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps an image/jpeg send intent whose stream is the saved file's URI.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void backHidesTheBubbleFirstThenLeaves() throws Exception {
		EditorActivity editor = editor(0);
		// Sharing leaves the bubble showing, so back has something to hide.
		saveWith(editor, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(editor.appnext.isBubbleVisible());
		// The first back only hides the bubble; the activity finishes on the second.
		editor.onBackPressed();
		assertFalse(editor.appnext.isBubbleVisible());
		assertFalse(editor.isFinishing());
		editor.onBackPressed();
		assertTrue(editor.isFinishing());
	}

	@Test
	public void leavingTheEditorResetsTheWorkingPhoto() throws Exception {
		// This intent carries no "id" extra.
		Intent intent = new Intent(app, EditorActivity.class);
		editor(0); // picks the photo
		ActivityController<EditorActivity> controller = Robolectric.buildActivity(EditorActivity.class, intent).setup();
		ShadowLooper.idleMainLooper();
		// Brightness 100 is written with 204, then the editor goes through pause, stop and
		// destroy.
		tool(controller.get(), 0).setProgress(100);
		controller.get().findViewById(204).performClick();
		controller.pause().stop().destroy();
		String working = prefs().getString("phf_tmp_image_path", "");
		// The working key points at the tmp cache file once more, which still holds unedited
		// PHOTO.
		assertEquals(new File(app.getFilesDir(), "tmp_small_cache_fphf.jpg").getPath(), working);
		assertColor(PHOTO, pixel(working, 900, 300));
	}

	@Test
	public void sizeRules() {
		// calculateSize caps the longer side at 1200 with the ratio kept: 2400x1200 becomes
		// 1200x600, 1000x2400 becomes 500x1200, and 800x600 is unchanged.
		assertArray(new float[] {1200, 600}, StartActivity.calculateSize(2400, 1200));
		assertArray(new float[] {500, 1200}, StartActivity.calculateSize(1000, 2400));
		assertArray(new float[] {800, 600}, StartActivity.calculateSize(800, 600));
		// calculateSizeInBound enlarges 100x50 until its longer side fills 800x800, giving
		// 800x400; 50x100 gives 400x800.
		assertArray(new float[] {800, 400}, StartActivity.calculateSizeInBound(100, 50, 800, 800));
		assertArray(new float[] {400, 800}, StartActivity.calculateSizeInBound(50, 100, 800, 800));
		// calculateSizeOutBound returns the 320:470 shape covering the first box. Width 640 makes
		// height 940, above 800; for 300x1410, height 1410 makes width 960, above 300.
		assertArray(new float[] {640, 940}, StartActivity.calculateSizeOutBound(640, 800, 320, 470));
		assertArray(new float[] {960, 1410}, StartActivity.calculateSizeOutBound(300, 1410, 320, 470));
	}

	static void assertArray(float[] expected, float[] actual) {
		// Only the first two entries are checked, each within 0.01.
		assertEquals(expected[0], actual[0], 0.01);
		assertEquals(expected[1], actual[1], 0.01);
	}

	@Test
	public void changeValueForEachTool() {
		// Never attached, so only the field and the calculation are exercised.
		ColorcorrectionToolsFragment fragment = new ColorcorrectionToolsFragment();
		float[] expected = {1, 20, 1.2f, 1.2f, 20};
		// Tool -1 expects 1. Tools 0 and 3 expect 20, that is 70 less half of 100. Tools 1 and 2
		// expect 1.2.
		for (int tool = -1; tool < 4; tool++) {
			fragment.currentToolIndex = tool;
			assertEquals(expected[tool + 1], fragment.calculateChangeValue(70, 100), 0.0001);
		}
	}

	static Bitmap one(int color) {
		// A single pixel of one colour is all the colour rules need.
		Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	@Test
	public void saturationReplacesBrightnessAndContrast() {
		int c = Color.rgb(100, 150, 200);
		// With the last argument -1, 30 raises every channel by 30, and 1.5 multiplies every
		// channel, so 200 gives 300, clamped to 255.
		assertColor(Color.rgb(130, 180, 230), ColorcorrectionToolsFragment.changeBitmapParameters(one(c), 30, 1, -1).getPixel(0, 0));
		assertColor(Color.rgb(150, 225, 255), ColorcorrectionToolsFragment.changeBitmapParameters(one(c), 0, 1.5f, -1).getPixel(0, 0));
		// With the last argument 0, the pixel must be grey: equal channels, all below 200.
		int grey = ColorcorrectionToolsFragment.changeBitmapParameters(one(c), 30, 1.5f, 0).getPixel(0, 0);
		assertEquals(Color.red(grey), Color.green(grey));
		assertEquals(Color.green(grey), Color.blue(grey));
		assertTrue(Color.red(grey) < 200);
	}

	@Test
	public void temperatureTable() {
		int white = Color.WHITE;
		// White becomes warm at -50, stays almost white at 0 and becomes blue at 50.
		assertColor(Color.rgb(255, 213, 161), ColorcorrectionToolsFragment.changeBitmapTemperatureParameters(one(white), -50).getPixel(0, 0));
		assertColor(Color.rgb(255, 255, 251), ColorcorrectionToolsFragment.changeBitmapTemperatureParameters(one(white), 0).getPixel(0, 0));
		assertColor(Color.rgb(216, 225, 255), ColorcorrectionToolsFragment.changeBitmapTemperatureParameters(one(white), 50).getPixel(0, 0));
	}
}
