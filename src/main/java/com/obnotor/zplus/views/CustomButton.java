/*
 * Button that takes on the application-wide typeface from the font controller, whether it is built
 * in code or inflated from a layout.
 */
package com.obnotor.zplus.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.obnotor.zplus.application.ZPlusApplication;

public class CustomButton extends Button{
    public CustomButton(Context context) {
        super(context);
        // Applied after super(), so it replaces any typeface set through XML attributes or the
        // style.
        setTypeface(ZPlusApplication.getZPlusApplication().getFontController().getAppFontTypeface());
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(ZPlusApplication.getZPlusApplication().getFontController().getAppFontTypeface());
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(ZPlusApplication.getZPlusApplication().getFontController().getAppFontTypeface());
    }
}
