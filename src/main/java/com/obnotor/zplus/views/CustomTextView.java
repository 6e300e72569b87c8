package com.obnotor.zplus.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obnotor.zplus.application.ZPlusApplication;

public class CustomTextView extends TextView {


    /**
     * Constructor for Custom TextView
     *
     * @param context the context within which the view exists
     */
    public CustomTextView(Context context) {
        super(context);
        // Applied after super() so the app font replaces any typeface from the layout or style.
        setTypeface(ZPlusApplication.getZPlusApplication().getFontController().getAppFontTypeface());


    }

    /**
     * Constructor for Custom TextView
     *
     * @param context the context within which the view exists
     * @param attrs   the attributes defined for this view in the layout
     */
    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Layout inflation uses this constructor. The call is repeated here because the
        // constructors don't chain to each other.
        setTypeface(ZPlusApplication.getZPlusApplication().getFontController().getAppFontTypeface());

    }

    /**
     * Constructor for Custom TextView
     *
     * @param context  the context within which the view exists
     * @param attrs    the attributes defined for this view in the layout
     * @param defStyle the default style to apply to this view
     */
    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(ZPlusApplication.getZPlusApplication().getFontController().getAppFontTypeface());

    }
}
