/*
 * Shows a full-screen grid of frame icons with no title bar and opens the editor on a tap. The
 * anonymous adapter takes both the cell count and each cell's image from the static DataBase.icons
 * array, so grid positions and array indices match. The click listener hands the tapped position
 * straight on as the extra.
 */
package com.brimevik.loveromanticframes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * Frame picker: one icon for each entry of DataBase.icons; tapping the icon at position i opens
 * EditorActivity with the int extra "id" = i, its index into DataBase.frames.
 */
public class FramesGrid extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, because window features
		// cannot be requested once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.frames_grid);

		GridView gridView = (GridView) findViewById(R.id.framesGrid);
		gridView.setAdapter(new BaseAdapter() {
			public int getCount() {
				// One cell per icon; an empty array leaves the grid empty.
				return DataBase.icons.length;
			}

			public Object getItem(int position) {
				return DataBase.icons[position];
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled cell keeps its view and only its image changes. The cast holds
				// because this method creates nothing but ImageViews.
				ImageView icon = convertView == null ? new ImageView(FramesGrid.this) : (ImageView) convertView;
				icon.setImageResource(DataBase.icons[position]);
				return icon;
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(getApplicationContext(), EditorActivity.class);
				intent.putExtra("id", position);
				startActivity(intent);
			}
		});
	}
}
