package com.obnotor.zplus.views;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

/**
 * This ImageView scales its image from the top-left corner so that it fills the view's width,
 * and sizes its frame height to the scaled image height.
 */
public class CropTopImageView extends ImageView {

    private static final String DEBUG_TAG = "CropTopImageView";

    public CropTopImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public CropTopImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
    }

    public CropTopImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // Without an image of its own width (none yet, or a color) the frame stays as requested.
        if (getDrawable() == null || getDrawable().getIntrinsicWidth() <= 0)
            return super.setFrame(l, t, r, b);
        final Matrix matrix = getImageMatrix();
        // Fits the width: a 1080-wide frame and a 540-wide image give 2.0.
        final float scaleFactor = (float) (r - l) / getDrawable().getIntrinsicWidth();
        matrix.setScale(scaleFactor, scaleFactor, 0, 0);
        setImageMatrix(matrix);
        Log.d(DEBUG_TAG, "setFrame: " + l + ", " + t + ", " + r + ", " + b + " scaleFactor: " + scaleFactor
                + " intrinsicHeight: " + (float) getDrawable().getIntrinsicHeight());
        // The requested bottom b is ignored. A 400-high image at 2.0 makes the frame 800 tall,
        // with the product truncated to int.
        return super.setFrame(l, t, r, (int) (t + getDrawable().getIntrinsicHeight() * scaleFactor));
    }
}
