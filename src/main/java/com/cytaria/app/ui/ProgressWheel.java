/*
 * Draws a gray quarter-circle stroke whose start angle advances 10 degrees per frame. While
 * spinning is set, each onDraw schedules the next redraw 20 ms later, so a single spin call keeps
 * it turning.
 */
package com.cytaria.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.graphics.Color;

import com.cytaria.app.utils.DeviceUtils;

/**
 * Indeterminate spinner: once spin is called, a quarter arc turns around the view's centre.
 */
public class ProgressWheel extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int angle = 0;
    private boolean spinning = false;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DeviceUtils.dpToPx(4, context));
        paint.setColor(Color.GRAY);
    }

    public void spin() {
        spinning = true;
        invalidate();
    }

    public boolean isSpinning() {
        return spinning;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (spinning) {
            float inset = paint.getStrokeWidth();
            // The oval is inset by the full stroke width, which keeps the stroke, drawn centred on
            // the oval's edge, inside the view.
            bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
            canvas.drawArc(bounds, angle, 90, false, paint);
            // The angle wraps at 360, so 350 + 10 gives 0.
            angle = (angle + 10) % 360;
            postInvalidateDelayed(20);
        }
    }
}
