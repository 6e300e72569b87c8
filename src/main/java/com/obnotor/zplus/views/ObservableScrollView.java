/*
 * Forwards each scroll change to one optional listener, passing itself as the source so one
 * listener can serve several views.
 */
package com.obnotor.zplus.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its listener every scroll change.
 */
public class ObservableScrollView extends ScrollView {

	public interface ScrollViewListener {
		void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
	}

	private ScrollViewListener _scrollViewListener = null;

	public ObservableScrollView(Context context) {
		super(context);
	}

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		_scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		// super runs first, so the ScrollView finishes its own handling before the listener sees
		// the new offsets; with no listener set, only that handling happens.
		super.onScrollChanged(x, y, oldx, oldy);
		if (_scrollViewListener != null) {
			_scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
