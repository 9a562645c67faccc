/*
 * Shows the editor's three-button tools menu and passes each tap to the host activity through
 * OnMainMenuListener. onAttach casts the activity to that listener and fails at once, naming the
 * activity, if it does not implement it. onCreateView inflates the layout, keeps it in view so the
 * host can show or hide it, and wires all buttons to one shared click listener.
 */
package com.brimevik.funnykidsframes;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class MainToolsMenuFragment extends Fragment {

	ImageButton refreshButton;
	ImageButton colorcorrectionButton;
	ImageButton saveButton;
	OnMainMenuListener onMainMenuListener;
	/**
	 * Read directly by the host's showMainMenu and hideMainMenu.
	 */
	View view;

	// implementation event handling
	View.OnClickListener onButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Dispatches by comparing against the stored buttons; clicks from any other view are
			// ignored.
			if (v == refreshButton) {
				onMainMenuListener.onRefreshItemClick();
			} else if (v == colorcorrectionButton) {
				onMainMenuListener.onColorCorrectionItemClick();
			} else if (v == saveButton) {
				onMainMenuListener.onSaveItemClick();
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			onMainMenuListener = (OnMainMenuListener) activity;
		} catch (ClassCastException castException) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnMainMenuListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the root's layout params from XML are not applied until
		// the view is added.
		view = inflater.inflate(R.layout.fragment_main_tools_menu, null);
		refreshButton = (ImageButton) view.findViewById(R.id.refreshButton);
		refreshButton.setOnClickListener(onButtonClickListener);
		colorcorrectionButton = (ImageButton) view.findViewById(R.id.colorCorrectionButton);
		colorcorrectionButton.setOnClickListener(onButtonClickListener);
		saveButton = (ImageButton) view.findViewById(R.id.saveButton);
		saveButton.setOnClickListener(onButtonClickListener);
		return view;
	}

}
