/*
 * SeekBar turned upright: sizes and measure specs are swapped, the canvas is rotated before the
 * superclass draws, and the touch Y position is mapped to progress with the maximum at the top.
 */
package com.zenlerel;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class VerticalSeekBar extends AppCompatSeekBar {
    /**
     * Kept so onTouchEvent can send the start and stop tracking calls itself.
     */
    private OnSeekBarChangeListener changeListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        changeListener = listener;
        super.setOnSeekBarChangeListener(listener);
    }

    protected void onDraw(Canvas c) {
        // Rotating a quarter turn and shifting by the height stands the horizontal drawing
        // upright, running bottom to top.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures with the width and height specs swapped, then swaps the result back.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        // SeekBar's own touch handling is replaced, so the listener hears of a touch's start and
        // release from here.
        if (changeListener != null && event.getAction() == MotionEvent.ACTION_DOWN)
            changeListener.onStartTrackingTouch(this);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                // The top maps to max and the bottom to 0: with max 100, height 400 and y 100,
                // progress is 100 - 25 = 75.
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                break;
            default:
                break;
        }
        if (changeListener != null && event.getAction() == MotionEvent.ACTION_UP)
            changeListener.onStopTrackingTouch(this);
        return true;
    }

}
