/*
 * EditText that uses the application-wide typeface from the font controller in place of its
 * default, through each of the three standard view constructors.
 */
package com.obnotor.zplus.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.obnotor.zplus.application.ZPlusApplication;

public class CustomEditText extends EditText {
    public CustomEditText(Context context) {
        super(context);
        // Runs after super() so the app font overrides any typeface that the attributes or default
        // style supplied.
        setTypeface(ZPlusApplication.getZPlusApplication().getFontController().getAppFontTypeface());
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(ZPlusApplication.getZPlusApplication().getFontController().getAppFontTypeface());
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(ZPlusApplication.getZPlusApplication().getFontController().getAppFontTypeface());
    }
}
