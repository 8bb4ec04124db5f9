package com.cytaria.app.ui.fonts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button in Roboto, which is the platform face since API 14.
 */
public class RobotoButton extends Button {

    public RobotoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
