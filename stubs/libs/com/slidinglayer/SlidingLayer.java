// Stand-in for the sliding layer library: a layer at the bottom of its parent that slides up to open
// and down to close. Closed, only its android:minHeight stays in view. While sliding is enabled
// the user drags it, or taps it open; a shadow drawable is drawn along its top edge.
package com.slidinglayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingLayer extends FrameLayout {
    private boolean opened;
    private boolean slidingEnabled = true;
    private Drawable shadow;
    private final int touchSlop;
    private float downY;
    private float downTranslation;
    private boolean dragging;

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Whether the layer is open. */
    public boolean a() {
        return opened;
    }

    /** Opens the layer, sliding when smooth. */
    public void a(boolean smooth) {
        slideTo(true, smooth);
    }

    /** Closes the layer, sliding when smooth. */
    public void b(boolean smooth) {
        slideTo(false, smooth);
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public void setShadowDrawable(int resId) {
        shadow = getResources().getDrawable(resId);
        invalidate();
    }

    private float closedTranslation() {
        return Math.max(0, getHeight() - getMinimumHeight());
    }

    private void slideTo(boolean open, boolean smooth) {
        opened = open;
        float target = open ? 0 : closedTranslation();
        animate().cancel();
        if (smooth) {
            animate().translationY(target).setDuration(250);
        } else {
            setTranslationY(target);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        slideTo(opened, false);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (shadow != null) {
            shadow.setBounds(0, 0, getWidth(), Math.max(0, shadow.getIntrinsicHeight()));
            shadow.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Children keep taps; a vertical drag beyond the touch slop moves the layer.
        if (!slidingEnabled) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startDrag(event);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            dragging = Math.abs(event.getRawY() - downY) > touchSlop;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!slidingEnabled) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                dragging = dragging || Math.abs(event.getRawY() - downY) > touchSlop;
                if (dragging) {
                    setTranslationY(Math.min(closedTranslation(), Math.max(0, downTranslation + event.getRawY() - downY)));
                }
                return true;
            case MotionEvent.ACTION_UP:
                // A tap opens a closed layer; a drag ends open or closed, whichever is nearer.
                slideTo(dragging ? getTranslationY() < closedTranslation() / 2 : true, true);
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                slideTo(opened, true);
                dragging = false;
                return true;
        }
        return false;
    }

    private void startDrag(MotionEvent event) {
        animate().cancel();
        downY = event.getRawY();
        downTranslation = getTranslationY();
        dragging = false;
    }
}
