package com.obnotor.zplus.activities;

import android.os.Bundle;

import com.alletra.ZPlus.R;

/**
 * Full-screen player: its layout holds the ZPlusAudioPlayerFragment, which does all the work.
 */
public class ZPlusAudioPlayerActivity extends AppBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zplus_audio_player);
	}
}
