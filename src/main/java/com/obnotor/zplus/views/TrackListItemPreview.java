/*
 * Wraps the inflated preview layout and forwards mode and progress calls to its
 * TrackListItemPreviewProgress child, which is looked up by id on each call. Callers set a mode
 * first, then feed progress values.
 */
package com.obnotor.zplus.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.alletra.ZPlus.R;

public class TrackListItemPreview extends FrameLayout {

	static int MODE_INDETERMINATE = 0;
	static int MODE_PROGRESS = 1;
	
	public TrackListItemPreview(Context context) {
		super(context);
		
		
		// bind UI
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.track_list_item_preview, this, true);
	}
	

	public void setIndeterminateMode() {
		TrackListItemPreviewProgress previewProgress = (TrackListItemPreviewProgress)findViewById(R.id.previewProgressView);
		previewProgress.setIndeterminateMode();
	}
	

	public void setProgressMode()
	{
		TrackListItemPreviewProgress previewProgress = (TrackListItemPreviewProgress)findViewById(R.id.previewProgressView);
		previewProgress.setProgressMode();
	}


	/**
	 * loaded and total pass through unchanged; TrackListItem sends thousandths, such as 250 of
	 * 1000.
	 */
	public void setProgress(int loaded, int total) {
		TrackListItemPreviewProgress previewProgress = (TrackListItemPreviewProgress)findViewById(R.id.previewProgressView);
		previewProgress.setProgress(loaded, total);
	}	
	
}
