/*
 * Lets the user adjust the brightness, contrast, saturation or temperature of the image whose file
 * path is stored in shared preferences, and previews each change in the activity's ImageView. On
 * creation it fills the submenu with one button per tool, and each button's view id is its index
 * into the image and title arrays. Clicking a button stores that index in currentToolIndex and
 * swaps the submenu for a title, a 0..100 seek bar and cancel and finish buttons. Each seek bar
 * move decodes the stored file again and applies one color matrix, so previews never stack. Finish
 * saves the adjusted bitmap as a JPEG and points the preference at it, cancel shows the stored
 * file unchanged, and both reset the tool index. The hosting activity must implement
 * OnMainMenuListener, which is told to hide or show its main menu.
 */
package com.brimevik.funnykidsframes;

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
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ColorcorrectionToolsFragment extends Fragment{

    /**
     * Set in onAttach from the hosting activity and used to hide the main menu while a tool is
     * open and show it again afterwards.
     */
    OnMainMenuListener onMainMenuListener;

    /**
     * With -1 no tool is selected: calculateChangeValue returns 1 and changeImageColorParameters
     * matches no branch, so the image is shown unadjusted.
     */
    public final int DEFAULT_TOOL_INDEX = -1;

    /**
     * Toggle read by showSubmenu: when false the buttons are built and it becomes true, and when
     * true a call empties the container and clears it.
     */
    boolean isSubviewVisible = false;

    /**
     * Receives the clicked submenu button's id, so it indexes the tool arrays and picks the branch
     * in calculateChangeValue and changeImageColorParameters.
     */
    int currentToolIndex = DEFAULT_TOOL_INDEX;

    View view;

    /**
     * Position i here and in colorcorrectionTitles must be the same tool, because i becomes the
     * button id and then currentToolIndex, which the branches treat as 0 brightness, 1 contrast, 2
     * saturation and 3 temperature.
     */
    int[] colorcorrectionsImages = new int[] {
        R.drawable.brightness,
        R.drawable.contrast,
        R.drawable.saturation,
        R.drawable.temperature,
    };

    int[] colorcorrectionTitles = new int[] {
        R.string.brightness,
        R.string.contrast,
        R.string.saturation,
        R.string.temperature,
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState){
        view = inflater.inflate(R.layout.fragment_colorcorrection_tools, null);
        // Must come after view is assigned, since showSubmenu finds the submenu container through
        // it.
        showSubmenu();

        return view;
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);

        try{
            // If the cast fails, the exception is thrown again with a message that names the
            // activity.
            onMainMenuListener = (OnMainMenuListener) activity;
        }
        catch (ClassCastException e){
            throw new ClassCastException(activity.toString() + " must implement OnMainMenuListener");
        }
    }

    SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Preview only: neither finish nor cancel, so the stored file and the preference stay
            // unchanged.
            changeImageColorParameters(calculateChangeValue(seekBar.getProgress(), seekBar.getMax()), false, false);
            TextView toolTitle = (TextView) view.findViewWithTag("toolTitle");
            // Shows the offset from the centre, e.g. progress 70 with max 100 gives "<title>: 20".
            toolTitle.setText(getResources().getString(colorcorrectionTitles[currentToolIndex]) + ": " + (seekBar.getProgress() - seekBar.getMax() / 2));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Maps the seek bar position to the parameter the current tool expects; with max 100 the
     * centre value 50 is always neutral.
     */
    float calculateChangeValue(int progress, int max){
        float valueToChange = 1;

        // Brightness gets an offset of -50..50 (progress 70 gives 20); contrast and saturation get
        // a factor of 0.5..1.5 (progress 70 gives 1.2); temperature gets the integer offset
        // -50..50, which indexes its tables.
        if(currentToolIndex == 0)
            valueToChange = (float) (progress - max / 2.0);
        else if(currentToolIndex == 1)
            valueToChange = (float) (((progress - max / 2.0) / 100) + 1);
        else if(currentToolIndex == 2)
            valueToChange = (float) (((progress - max / 2.0) / 100) + 1);
        else if(currentToolIndex == 3)
            valueToChange =  progress - max / 2;

        // Stays 1 when no tool is selected.
        return valueToChange;
    }

    View.OnClickListener onColorcorrectionSubmenuButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked button's id is its tool index, set in showSubmenu.
            showTools(v);
        }
    };

    View.OnClickListener onCancelButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With isCancelAction the value is ignored and the stored file is shown without
            // adjustment, so earlier finished corrections remain.
            changeImageColorParameters(0, false, true);

            // Removes the title, seek bar and buttons that showTools added to both rows.
            LinearLayout container_first_line = (LinearLayout)view.findViewById(R.id.submenu_first_line);
            container_first_line.removeAllViews();
            LinearLayout container_second_line = (LinearLayout)view.findViewById(R.id.submenu_second_line);
            container_second_line.removeAllViews();
            view.findViewById(R.id.submenu_tools).setVisibility(View.INVISIBLE);

            onMainMenuListener.showMainMenu();
            view.findViewById(R.id.submenu).setVisibility(View.VISIBLE);
            // Reset after the listener call so later seek bar or preview calls cannot apply the
            // old tool.
            currentToolIndex = DEFAULT_TOOL_INDEX;
        }
    };

    View.OnClickListener onFinishButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            // Looked up by the tag set in showTools, because the seek bar is created at runtime.
            SeekBar seekBar = (SeekBar) view.findViewWithTag("toolSeekBar");

            // Recomputes the value from the final position and passes true, so the result is also
            // written to disk.
            changeImageColorParameters(calculateChangeValue(seekBar.getProgress(), seekBar.getMax()), true, false);

            LinearLayout container_first_line = (LinearLayout)view.findViewById(R.id.submenu_first_line);
            container_first_line.removeAllViews();
            LinearLayout container_second_line = (LinearLayout)view.findViewById(R.id.submenu_second_line);
            container_second_line.removeAllViews();
            view.findViewById(R.id.submenu_tools).setVisibility(View.INVISIBLE);

            onMainMenuListener.showMainMenu();
            view.findViewById(R.id.submenu).setVisibility(View.VISIBLE);
            currentToolIndex = DEFAULT_TOOL_INDEX;

        }
    };

    /**
     * Always starts from the file named in preferences, so each call replaces the previous preview
     * instead of adding to it.
     */
    public void changeImageColorParameters(float valueToChange, boolean isFinishAction, boolean isCancelAction) {
        SharedPreferences settings = getActivity().getSharedPreferences(StartActivity.PHF_PREFS_FILENAME, Context.MODE_PRIVATE);
        String path = settings.getString(StartActivity.PHF_TMP_IMAGE_PATH, "");

        ImageView img = (ImageView) getActivity().findViewById(R.id.img);
        // Decoded on every call, including every seek bar move.
        Bitmap bMap = BitmapFactory.decodeFile(path);

        // Brightness and contrast share the matrix method: brightness keeps contrast at 1,
        // contrast keeps brightness at 0, and both pass -1 to skip saturation.
        if(!isCancelAction) {
            if (currentToolIndex == 0)
                bMap = changeBitmapParameters(bMap, valueToChange, 1, -1);
            else if (currentToolIndex == 1)
                bMap = changeBitmapParameters(bMap, 0, valueToChange, -1);
            else if (currentToolIndex == 2)
                bMap = changeBitmapParameters(bMap, 0, 1, valueToChange);
            else if (currentToolIndex == 3)
                bMap = changeBitmapTemperatureParameters(bMap, valueToChange);
        }
        // The preview is set before saving, so it shows the adjusted bitmap even if the write
        // below fails.
        img.setImageBitmap(bMap);

        if(isFinishAction){
            try{
                // A fixed name in the app's files directory, replaced on each finish.
                File tmp_small_photo = new File(getActivity().getFilesDir(), "tmp_small_cache_fphf.jpg");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Compressed into memory at full JPEG quality first, then written in one call.
                bMap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                FileOutputStream fo = new FileOutputStream(tmp_small_photo);
                try {
                    fo.write(bytes.toByteArray());
                } finally {
                    // Closed in finally so the stream is released even if the write throws.
                    fo.close();
                }
                SharedPreferences.Editor editor = settings.edit();
                // Later previews and edits decode this file, so the finished correction becomes
                // the new base.
                editor.putString(StartActivity.PHF_TMP_IMAGE_PATH, tmp_small_photo.getPath());
                editor.apply();
            }
            catch (IOException e){
                // On failure the preference keeps its old path and the message is shown as a
                // toast.
                e.printStackTrace();
                Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    public void showSubmenu() {
        LinearLayout container = (LinearLayout)view.findViewById(R.id.submenu);
        container.removeAllViews();

        // Builds the buttons only when the flag is false; otherwise the container has just been
        // emptied and the flag is cleared.
        if(!isSubviewVisible) {
            for (int i = 0; i < colorcorrectionsImages.length; i++) {
                ImageButton imageButton = new ImageButton(getActivity());
                // The id doubles as the tool index that showTools reads back.
                imageButton.setId(i);
                imageButton.setBackgroundResource(colorcorrectionsImages[i]);
                imageButton.setOnClickListener(onColorcorrectionSubmenuButtonClickListener);
                container.addView(imageButton);

                final float scale = getActivity().getResources().getDisplayMetrics().density;
                // Converts 50 dp to pixels, rounding to nearest: density 2.0 gives 100.
                int pixels = (int) (50 * scale + 0.5f);
                ViewGroup.LayoutParams params = imageButton.getLayoutParams();
                params.width = pixels;
                params.height = pixels;
                imageButton.setLayoutParams(params);

                // Set on every pass of the loop; the effect is the same as setting it once
                // afterwards.
                isSubviewVisible = true;
            }
        }
        else{
            isSubviewVisible = false;
        }
    }

    public void showTools(View v){
        // The button's id becomes the tool index for later previews and the finish.
        currentToolIndex = v.getId();
        onMainMenuListener.hideMainMenu();

        view.findViewById(R.id.submenu).setVisibility(View.INVISIBLE);

        LinearLayout container_first_line = (LinearLayout)view.findViewById(R.id.submenu_first_line);
        container_first_line.removeAllViews();
        LinearLayout container_second_line = (LinearLayout)view.findViewById(R.id.submenu_second_line);
        container_second_line.removeAllViews();

        final float scale = getActivity().getResources().getDisplayMetrics().density;
        int pixels = (int) (50 * scale + 0.5f);
        // Both rows get this one params object, so they share the 50 dp height.
        ViewGroup.LayoutParams params = container_first_line.getLayoutParams();
        params.height = pixels;
        container_first_line.setLayoutParams(params);
        container_second_line.setLayoutParams(params);

        ImageButton cancelButton = new ImageButton(getActivity());
        cancelButton.setId(203);
        cancelButton.setBackgroundResource(R.drawable.cancel_icon);
        cancelButton.setOnClickListener(onCancelButtonClickListener);
        container_second_line.addView(cancelButton);

        params = cancelButton.getLayoutParams();
        params.width = pixels;
        params.height = pixels;
        cancelButton.setLayoutParams(params);

        TextView title = new TextView(getActivity());
        // v's id indexes the title array just like currentToolIndex.
        title.setText(colorcorrectionTitles[v.getId()]);
        title.setTag("toolTitle");
        container_first_line.addView(title);

        SeekBar seekBar = new SeekBar(getActivity());
        // 0..100 with 50 as the neutral centre: brightness 0, contrast and saturation 1,
        // temperature table index 25.
        seekBar.setMax(100);
        seekBar.setProgress(50);
        seekBar.setTag("toolSeekBar");
        seekBar.setId(202);
        // Attached after setProgress(50), so the initial position does not trigger a preview.
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        container_second_line.addView(seekBar);

        params = seekBar.getLayoutParams();
        // Leaves room for the two 50 dp buttons on the row: a 1080 px screen at density 2.0 gives
        // 1080 - 200 = 880 px.
        params.width = getActivity().getResources().getDisplayMetrics().widthPixels - pixels * 2;
        seekBar.setLayoutParams(params);

        ImageButton finishButton = new ImageButton(getActivity());
        finishButton.setId(204);
        finishButton.setBackgroundResource(R.drawable.finish_icon);
        finishButton.setOnClickListener(onFinishButtonClickListener);
        container_second_line.addView(finishButton);

        params = finishButton.getLayoutParams();
        params.width = pixels;
        params.height = pixels;
        finishButton.setLayoutParams(params);

        view.findViewById(R.id.submenu_tools).setVisibility(View.VISIBLE);
    }

    /**
     * Draws the source through a color matrix filter into a new ARGB_8888 bitmap of the same size
     * and leaves the source unchanged.
     */
    public static Bitmap changeBitmapParameters(Bitmap bmp,
                                                 float brightness, float contrast, float saturation) {
        ColorMatrix cm = new ColorMatrix();

        // -1 means "no saturation"; the saturation tool passes 0.5..1.5, so it never hits this
        // value.
        if(saturation != -1){
            cm.setSaturation(saturation);
        }
        else{
            // Each color channel is multiplied by contrast and then shifted by brightness in
            // 0..255 units, and alpha is kept; e.g. brightness 20 with contrast 1 turns a channel
            // value of 100 into 120.
            cm.set(new float[]{
                    contrast, 0, 0, 0, brightness,
                    0, contrast, 0, 0, brightness,
                    0, 0, contrast, 0, brightness,
                    0, 0, 0, 1, 0});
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
     * temperature is the offset from calculateChangeValue, expected in -50..50; values outside
     * that range index past the tables.
     */
    public static Bitmap changeBitmapTemperatureParameters(Bitmap bmp, float temperature) {
        ColorMatrix cm = new ColorMatrix();

        // Per-channel scale tables, indexed by the temperature offset shifted to start at 0
        float[] redTable = {
            255,255,255,
            255,255,255,
            255,255,255,
            255,255,255,
            255,255,255,
            255,255,255,
            255,255,255,
            255,255,255,
            255,255,255,
            254,252,250,
            247,245,243,
            241,239,238,
            236,234,233,
            231,229,228,
            227,225,224,
            223,221,220,
            219,218,217,
            216
        };

        // Halves the -50..50 offset and shifts it to 0..50: temperature 10 gives 30 and -50 gives
        // 0; Math.round rounds halves up, so -25 gives 13.
        int index = 25 + Math.round(temperature/2);
        // A table entry of 255 gives factor 1 and leaves the channel unchanged; smaller entries
        // darken it proportionally.
        float R = redTable[index] / 255.0f;

        float[] greenTable = {
            213,215,217,
            219,221,223,
            225,226,228,
            229,231,232,
            234,235,237,
            238,239,240,
            241,243,244,
            245,246,247,
            248,255,249,
            249,250,248,
            247,245,244,
            243,241,240,
            239,238,237,
            236,234,233,
            233,232,231,
            230,229,228,
            227,226,226,
            225
        };

        // Same index as for red, so all three tables are read at one position.
        index = 25 + Math.round(temperature / 2);
        float G = greenTable[index] / 255.0f;

        float[] blueTable = {
                161,166,171,
                175,180,184,
                188,192,196,
                200,204,208,
                211,215,218,
                222,225,228,
                231,234,237,
                240,243,245,
                248,251,255,
                253,255,255,
                255,255,255,
                255,255,255,
                255,255,255,
                255,255,255,
                255,255,255,
                255,255,255,
                255,255,255,
                255,
        };

        index = 25 + Math.round(temperature / 2);
        float B = blueTable[index] / 255.0f;

        // A diagonal matrix scales each channel by its factor with no offset, and alpha passes
        // through.
        cm.set(new float[] {
                R, 0, 0, 0, 0,
                0, G, 0, 0, 0,
                0, 0, B, 0, 0,
                0, 0, 0, 1, 0
        });

        // Like changeBitmapParameters, it draws into a new bitmap and never modifies the source.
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
