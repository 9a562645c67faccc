/*
 * Provides the editor's main menu of refresh, colour correction and save buttons and forwards each
 * tap to the host activity through OnMainMenuListener. onAttach casts the activity to that
 * listener before the view is created, so the listener is set before any button can be clicked.
 * The inflated view is kept in a field that the host reads to show or hide the menu.
 */
package com.brimevik.loveromanticframes;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class MainToolsMenuFragment extends Fragment {
    View view;
    ImageButton saveButton;
    ImageButton colorcorrectionButton;
    ImageButton refreshButton;

    OnMainMenuListener onMainMenuListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Rethrown with a message naming the activity that lacks the interface.
            onMainMenuListener = (OnMainMenuListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnMainMenuListener");
        }
    }

    /**
     * Shared by all three buttons; it picks the callback by comparing the clicked view to the
     * stored button references.
     */
    View.OnClickListener onButtonClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if(v == MainToolsMenuFragment.this.refreshButton) {
                onMainMenuListener.onRefreshItemClick();
            } else if(v == MainToolsMenuFragment.this.colorcorrectionButton) {
                onMainMenuListener.onColorCorrectionItemClick();
            } else if(v == MainToolsMenuFragment.this.saveButton) {
                onMainMenuListener.onSaveItemClick();
            }
        }
    };

    /**
     * Inflates with a null parent, so the layout root's own layout parameters are not applied; the
     * view and button fields are set here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the fragment view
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
