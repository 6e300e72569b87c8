/*
 * Shows a cover image whose glow pulses between alpha 0.1 and 1.0 while playback is flagged as
 * active, and hides the image otherwise. onCreateView builds a looping reverse alpha animation and
 * applies the stored flag through setAnimating. onResume restarts the glow when the flag is set,
 * and onPause cancels and clears it. setAnimating may be called before the view exists; it then
 * only stores the flag, which onCreateView applies later.
 */
package com.obnotor.zplus.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.alletra.ZPlus.R;

public class AudioPlayerModeDTSFragment extends Fragment {
	private static final String DEBUG_TAG = "AudioPlayerModeDTSFragment"; 
	/**
	 * One second per half cycle: linear fade from 0.1 to 1.0, then back in reverse, repeating
	 * forever.
	 */
	private AlphaAnimation _glowAnimation;
	private ImageView _coverAudioMode;
	private boolean _isAnimating;
	 
	public AudioPlayerModeDTSFragment() { }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_audioplayer_mode_dts, container, false);
        _coverAudioMode = (ImageView) v.findViewById(R.id.coverAudioModeGlow);
        
        _glowAnimation = new AlphaAnimation(0.1f, 1.0f);
        _glowAnimation.setDuration(1000);
        _glowAnimation.setInterpolator(new LinearInterpolator());
        _glowAnimation.setRepeatCount(Animation.INFINITE);
        _glowAnimation.setRepeatMode(Animation.REVERSE);
        
        // The fragment's view is not yet set at this point, so isVisible is false. This call only
        // sets the image's visibility and leaves starting the glow to onResume.
        setAnimating(_isAnimating);
        
        return v;
    }
	
	@Override  
    public void onResume() {  
        super.onResume();  
        
        // Rewinding first makes each resume start the glow from its beginning instead of
        // mid-cycle.
        _glowAnimation.reset();
        if (_isAnimating) {
        	if (_coverAudioMode != null)
        		_coverAudioMode.startAnimation(_glowAnimation);
        }
    }  
	 
	@Override
	public void onPause() {
		super.onPause();
		
		_glowAnimation.cancel();
		if (_coverAudioMode != null)
			_coverAudioMode.clearAnimation();
	}

	public boolean isAnimating() {
		return _isAnimating;
	}
	 
	/**
	 * The flag is always stored. Once the image exists, the glow runs only while the fragment is
	 * visible, and the image is shown only while animating.
	 */
	public void setAnimating(boolean isAnimating) {
		if (_coverAudioMode != null) {
	        if (isVisible() && isAnimating)
				_coverAudioMode.startAnimation(_glowAnimation);
			else
				_coverAudioMode.clearAnimation();
			
			_coverAudioMode.setVisibility(isAnimating ? View.VISIBLE : View.INVISIBLE);
		}
		
		_isAnimating = isAnimating;
	}
}
