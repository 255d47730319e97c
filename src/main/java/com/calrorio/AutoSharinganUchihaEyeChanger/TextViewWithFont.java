package com.calrorio.AutoSharinganUchihaEyeChanger;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text view the title, next and menu buttons are declared as.
 */
public class TextViewWithFont extends TextView {

    public TextViewWithFont(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
