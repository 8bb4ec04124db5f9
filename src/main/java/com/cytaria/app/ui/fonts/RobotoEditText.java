package com.cytaria.app.ui.fonts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Text field in Roboto, which is the platform face since API 14.
 */
public class RobotoEditText extends EditText {

    public RobotoEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
