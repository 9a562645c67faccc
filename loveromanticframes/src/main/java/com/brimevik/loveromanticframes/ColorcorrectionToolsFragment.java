/*
 * Provides the colour-correction submenu for the photo editor, with brightness, contrast,
 * saturation and temperature tools. The attached activity must implement OnMainMenuListener, which
 * the fragment uses to hide and show the main menu. Picking a tool button opens a seek bar; each
 * move re-reads the working JPEG named by StartActivity.PHF_TMP_IMAGE_PATH, filters it and shows
 * the result in the activity's R.id.img view. Finish writes the filtered bitmap back over that
 * file, so later edits build on it. Cancel only redisplays the unchanged file. currentToolIndex
 * chooses the filter and must be set by showTools before the seek bar is used.
 */
package com.brimevik.loveromanticframes;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ColorcorrectionToolsFragment extends Fragment {
	View view;
	
	/**
	 * Marks that no tool is open; the cancel and finish handlers restore it.
	 */
	public final int DEFAULT_TOOL_INDEX = -1;
	
	boolean isSubviewVisible = false;
	/**
	 * Indexed by tool id 0 to 3, the same order calculateChangeValue and
	 * changeImageColorParameters use.
	 */
	int[] colorcorrectionsImages = new int[] {
		R.drawable.brightness,
		R.drawable.contrast,
		R.drawable.saturation,
		R.drawable.temperature
	};	
	int[] colorcorrectionTitles = new int[] {
		R.string.brightness,
		R.string.contrast,
		R.string.saturation,
		R.string.temperature,
	};
	int currentToolIndex = DEFAULT_TOOL_INDEX;
	
	OnMainMenuListener onMainMenuListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// showSubmenu needs view to be set before it runs.
		view = inflater.inflate(R.layout.fragment_colorcorrection_tools, null);
		showSubmenu();		
		return view;
	}	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Any activity that lacks the interface fails here, at attach, rather than later when a
		// button is pressed.
		try {
			onMainMenuListener = (OnMainMenuListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnMainMenuListener");
		}
	}	
	
	OnSeekBarChangeListener onSeekBarChangeListener = new OnSeekBarChangeListener() {						
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Preview only (finish false), so the working file is not touched while dragging.
			changeImageColorParameters(calculateChangeValue(seekBar.getProgress(), seekBar.getMax()), false, false);
			TextView toolTitle = (TextView)view.findViewWithTag("toolTitle");
			// The label shows the offset from the middle: with max 100, progress 70 shows 20.
			toolTitle.setText(getResources().getString(colorcorrectionTitles[currentToolIndex]) + ": " + (seekBar.getProgress() - seekBar.getMax() / 2));					
		}
	};
	
	/**
	 * Calculate changing value with current and max value.
	 */
	float calculateChangeValue(int currentValue, int maxValue) {
		float value = 1;
		if (currentToolIndex == 0) value = (float)(currentValue - maxValue / 2.0);
		else if (currentToolIndex == 1) value = (float)((currentValue - maxValue / 2.0) / 100.0 + 1.0);
		else if (currentToolIndex == 2) value = (float)((currentValue - maxValue / 2.0) / 100.0 + 1.0);
		else if (currentToolIndex == 3) value = (currentValue - maxValue / 2);
		return value;
	}	
	
	public void changeImageColorParameters(float value, boolean finish, boolean cancel) {
		// Open image path for work.			
		SharedPreferences settings = getActivity().getSharedPreferences(StartActivity.PHF_PREFS_FILENAME, Context.MODE_PRIVATE);
		String path = settings.getString(StartActivity.PHF_TMP_IMAGE_PATH, "");
		ImageView img = (ImageView)getActivity().findViewById(R.id.img);
		// Decoding from the file on each call means previews never build on one another; every
		// move starts again from the last finished image.
		Bitmap bMap = BitmapFactory.decodeFile(path); 
		
		// When cancelling, the freshly decoded, unfiltered image is shown, which drops any
		// preview.
		if (!cancel) {
			if (currentToolIndex == 0) {
				bMap = changeBitmapParameters(bMap, value, 1, -1);
			} else if (currentToolIndex == 1) {
				bMap = changeBitmapParameters(bMap, 0, value, -1);
			} else if (currentToolIndex == 2) {
				bMap = changeBitmapParameters(bMap, 0, 1, value);
			} else if (currentToolIndex == 3) {
				bMap = changeBitmapTemperatureParameters(bMap, value);
			}
		}		
		img.setImageBitmap(bMap);
		
		// Finish overwrites the same file name that StartActivity created, so the next tool starts
		// from this result.
		if (finish) {
			// Update tmp_small_cache_fphf.jpg file and save path as tmp into shared preferences.
			try {
				File tmp_small_photo = new File(getActivity().getFilesDir(), "tmp_small_cache_fphf.jpg");
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	           	bMap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
	           	FileOutputStream fo = new FileOutputStream(tmp_small_photo);
				try {
					fo.write(bytes.toByteArray()); 
				} finally {
					fo.close();
				}
				
				// Save small image location into shared preferences as tmp.
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(StartActivity.PHF_TMP_IMAGE_PATH, tmp_small_photo.getPath());
				editor.apply();
			} catch (IOException e) {
				e.printStackTrace();
				// Failures are shown to the user as well as printed; the preview already set on
				// the ImageView stays.
				Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	OnClickListener onColorcorrectionSubmenuButtonClickListener = new OnClickListener() {		
		public void onClick(View v) {
			showTools(v);
		}
	};
	
	OnClickListener onCancelButtonClickListener = new OnClickListener() {		
		@Override
		public void onClick(View v) {	
			// Restore in-image default parameters. Cancel action.
			changeImageColorParameters(0, false, true);			
			
			// Clears the tool's title, seek bar and buttons so the next showTools call starts with
			// empty rows.
			LinearLayout container_first_line = (LinearLayout)view.findViewById(R.id.submenu_first_line);
			container_first_line.removeAllViews(); 
			LinearLayout container_second_line = (LinearLayout)view.findViewById(R.id.submenu_second_line);
			container_second_line.removeAllViews(); 
			LinearLayout toolsContainer = (LinearLayout)view.findViewById(R.id.submenu_tools);
			toolsContainer.setVisibility(View.INVISIBLE);
			
			onMainMenuListener.showMainMenu();
			view.findViewById(R.id.submenu).setVisibility(View.VISIBLE);
			currentToolIndex = DEFAULT_TOOL_INDEX;			
		}
	};
	
	OnClickListener onFinishButtonClickListener = new OnClickListener() {		
		@Override
		public void onClick(View v) {
			// Apply the seek bar value and save the result.
			SeekBar seekBar = (SeekBar)view.findViewWithTag("toolSeekBar");
			// The seek bar is found by tag because it is created at run time in showTools.
			changeImageColorParameters(calculateChangeValue(seekBar.getProgress(), seekBar.getMax()), true, false);
			
			LinearLayout container_first_line = (LinearLayout)view.findViewById(R.id.submenu_first_line);
			container_first_line.removeAllViews(); 
			LinearLayout container_second_line = (LinearLayout)view.findViewById(R.id.submenu_second_line);
			container_second_line.removeAllViews();
			LinearLayout toolsContainer = (LinearLayout)view.findViewById(R.id.submenu_tools);
			toolsContainer.setVisibility(View.INVISIBLE);
			
			onMainMenuListener.showMainMenu();
			view.findViewById(R.id.submenu).setVisibility(View.VISIBLE);
			currentToolIndex = DEFAULT_TOOL_INDEX;
		}
	};
	
	/**
	 * Alternates on each call: when isSubviewVisible is false it builds one button per tool, with
	 * the tool index as its id, and sets the flag. When it is true it clears the row and resets
	 * the flag.
	 */
	public void showSubmenu() {
		LinearLayout container = (LinearLayout)view.findViewById(R.id.submenu); 
		container.removeAllViews();
		
		if (!isSubviewVisible) {
			for (int i = 0; i < colorcorrectionsImages.length; i++) {			
				ImageButton imageButton = new ImageButton(getActivity());
				imageButton.setId(i);
				imageButton.setBackgroundResource(colorcorrectionsImages[i]);
				imageButton.setOnClickListener(onColorcorrectionSubmenuButtonClickListener);
				container.addView(imageButton);			
				
				// Make static buttons size dependent on screen density!
				float scale = getActivity().getResources().getDisplayMetrics().density;
				// Converts 50 dp to pixels, rounded; at density 2.0 this gives 100 px.
				int pixels = (int) (50.0f * scale + 0.5f);
				
				ViewGroup.LayoutParams params = imageButton.getLayoutParams();
				params.width = pixels;
				params.height = pixels;
				imageButton.setLayoutParams(params);							
				isSubviewVisible = true;
			}	
		} else {
			isSubviewVisible = false;
		}		
	}	
	
	/**
	 * Called from a submenu button, whose id (0 to 3) becomes currentToolIndex.
	 */
	public void showTools(View v) {	
		currentToolIndex = v.getId();
		
		onMainMenuListener.hideMainMenu();
		view.findViewById(R.id.submenu).setVisibility(View.INVISIBLE);
		
		LinearLayout container_first_line = (LinearLayout)view.findViewById(R.id.submenu_first_line);
		container_first_line.removeAllViews();
		LinearLayout container_second_line = (LinearLayout)view.findViewById(R.id.submenu_second_line);
		container_second_line.removeAllViews();
		
		float scale = getActivity().getResources().getDisplayMetrics().density;
		int pixels = (int) (50.0f * scale + 0.5f);
		
		ViewGroup.LayoutParams params = container_first_line.getLayoutParams();
		params.height = pixels;
		container_first_line.setLayoutParams(params);
		// Both rows get the same params object, so both are one button tall.
		container_second_line.setLayoutParams(params);
		
		// Add cancel button.
		ImageButton cancel_button = new ImageButton(getActivity());
		cancel_button.setId(203);
		cancel_button.setBackgroundResource(R.drawable.cancel_icon);
		cancel_button.setOnClickListener(onCancelButtonClickListener);				
		container_second_line.addView(cancel_button);
		
		ViewGroup.LayoutParams buttonsParams = cancel_button.getLayoutParams();
		buttonsParams.width = pixels;
		buttonsParams.height = pixels;
		cancel_button.setLayoutParams(buttonsParams);
		
		// Add new text view with title of the tool.
		TextView title = new TextView(getActivity());
		title.setText(colorcorrectionTitles[v.getId()]);
		title.setTag("toolTitle");
		container_first_line.addView(title);  
		
		SeekBar seekBar = new SeekBar(getActivity());
		seekBar.setMax(100);
		// The progress is set before the listener is attached, so opening a tool does not start a
		// redraw.
		seekBar.setProgress(50);
		seekBar.setTag("toolSeekBar");
		seekBar.setId(202);		
		seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);		
		container_second_line.addView(seekBar);
		
		ViewGroup.LayoutParams barParams = seekBar.getLayoutParams();
		// Leaves room for the cancel and finish buttons on the same row; a 1080 px screen at 100
		// px per button gives 880.
		barParams.width = getActivity().getResources().getDisplayMetrics().widthPixels - (pixels * 2);
		seekBar.setLayoutParams(barParams);
		
		// Add approve button.		
		ImageButton finish_button = new ImageButton(getActivity());
		finish_button.setId(204);
		finish_button.setBackgroundResource(R.drawable.finish_icon);
		finish_button.setOnClickListener(onFinishButtonClickListener);				
		container_second_line.addView(finish_button);
		
		buttonsParams = finish_button.getLayoutParams();
		buttonsParams.width = pixels;
		buttonsParams.height = pixels;
		finish_button.setLayoutParams(buttonsParams);
		
		LinearLayout toolsContainer = (LinearLayout)view.findViewById(R.id.submenu_tools);
		toolsContainer.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Change brightness, contrast and saturation of the image.
	 * A saturation of -1 applies brightness and contrast instead.
	 */
	public static Bitmap changeBitmapParameters(Bitmap bmp, float brightness, float contrast, float saturation) {
		ColorMatrix cm = new ColorMatrix();		
		// The callers use -1 as the signal for the brightness and contrast case; the saturation
		// tool's values of 0.5 to 1.5 never equal it.
		if (saturation != -1) {
			cm.setSaturation(saturation);
		} else {
			cm.set(new float[] { 
					contrast, 0, 0, 0, brightness, 
					0, contrast, 0, 0, brightness,
					0, 0, contrast, 0, brightness, 
					0, 0, 0, 1, 0 
		        });
		}
		
		Bitmap ret = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(ret);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		canvas.drawBitmap(bmp, 0, 0, paint);
		return ret;
	}
	
	/**
	 * Change decimal float values of temperature to the final matrix.
	 */
	public static Bitmap changeBitmapTemperatureParameters(Bitmap bmp, float value) {
		ColorMatrix cm = new ColorMatrix();
		
		float[] r_array = new float[] {
			255f,255f,255f,255f,255f,255f,255f,255f,255f,255f,255f,255f,255f,255f,255f,255f,255f,255f,255f,255f,255f,255f,255f,255f,255f,255f,
			255f,254f,252f,250f,247f,245f,243f,241f,239f,238f,236f,234f,233f,231f,229f,228f,227f,225f,224f,223f,221f,220f,219f,218f,217f,216f,
		};
		float[] g_array = new float[] {
			213f,215f,217f,219f,221f,223f,225f,226f,228f,229f,231f,232f,234f,235f,237f,238f,239f,240f,241f,243f,244f,245f,246f,247f,248f,255f,
			249f,249f,250f,248f,247f,245f,244f,243f,241f,240f,239f,238f,237f,236f,234f,233f,233f,232f,231f,230f,229f,228f,227f,226f,226f,225f,
		};
		float[] b_array = new float[] {
			161f,166f,171f,175f,180f,184f,188f,192f,196f,200f,204f,208f,211f,215f,218f,222f,225f,228f,231f,234f,237f,240f,243f,245f,248f,251f,
			255f,253f,255f,255f,255f,255f,255f,255f,255f,255f,255f,255f,255f,255f,255f,255f,255f,255f,255f,255f,255f,255f,255f,255f,255f,255f,
		};		
		
		// Halving and rounding turns value -50 to 50 into an index from 0 to 50, and value 0 reads
		// index 25. The tables hold 52 entries, so every index in range is valid. Dividing by 255
		// turns a table entry into a channel factor; an entry of 255 leaves that channel as it is.
		float red = r_array[25 + Math.round(value / 2)] / 255;
		float green = g_array[25 + Math.round(value / 2)] / 255;
		float blue = b_array[25 + Math.round(value / 2)] / 255;
		
		cm.set(new float[] { 
				red,		0,		0,		0,		0, 
				0,		green,		0,		0,		0,
				0,		0,		blue,		0,		0, 
				0,		0,		0,		1,		0 
        });
		
		// Drawing through the colour filter applies the matrix to every pixel of the copy, and the
		// input bitmap is not changed.
		Bitmap ret = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(ret);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		canvas.drawBitmap(bmp, 0, 0, paint);
		return ret;
	}
}
