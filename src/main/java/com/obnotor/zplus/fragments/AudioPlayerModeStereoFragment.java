/*
 * Inflates the stereo mode layout for the player's mode frame; attachToRoot false leaves adding
 * the view to the fragment manager.
 */
package com.obnotor.zplus.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alletra.ZPlus.R;

/**
 * Shows the stereo cover in the player's audio mode frame.
 */
public class AudioPlayerModeStereoFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_audioplayer_mode_stereo, container, false);
	}
}
