/*
 * Draws a filled wedge of a circle that fills the view, starting at the top and sweeping
 * clockwise. The wedge shows either a share of progress or a spinning three-quarter turn, and
 * nothing is drawn until a mode is set.
 */
package com.obnotor.zplus.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.alletra.ZPlus.R;

public class TrackListItemPreviewProgress extends View {

	static int MODE_INDETERMINATE = 0;
	static int MODE_PROGRESS = 1;
	private int _mode = -1;
	private int _startAngle = 270;
	private int _progress = 0;
	private Paint _paint;

	public TrackListItemPreviewProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		_paint = new Paint();
		_paint.setAntiAlias(true);
		_paint.setColor(getResources().getColor(R.color.colorMain));
	}

	public void setIndeterminateMode() {
		_startAngle = 270;
		_progress = 90;
		_mode = MODE_INDETERMINATE;
	}
	
	public void setProgressMode() {
		_startAngle = 270;
		_progress = 0;
		_mode = MODE_PROGRESS;
	}
	
	public void setProgress(int loaded, int total) {
		_startAngle = 270;
		// Converts to degrees, so 250 of 1000 gives 90. A zero total gives 0 when loaded is 0 and
		// Integer.MAX_VALUE otherwise, which onDraw skips.
		_progress = Math.round( (360f / total) * loaded);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if(_mode == MODE_PROGRESS)
		{
			if(_progress <= 360) 
			{
				canvas.drawArc(new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight()), _startAngle, _progress, true, _paint);
			}
		}
		else if(_mode == MODE_INDETERMINATE)
		{
			// Always a 270 degree wedge, advanced 3 degrees per frame and wrapped back to 0 after
			// a full turn.
			_progress = 270;
			if(_startAngle >= 360)
			{
				_startAngle = 0;
			}
			canvas.drawArc(new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight()), _startAngle, _progress, true, _paint);
			_startAngle += 3;
		}
		
		// Requests another frame on every draw, so the view keeps redrawing while shown, which is
		// what animates the indeterminate mode.
		invalidate();
	}

}
