package com.rallanix.nanu.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A seek bar used as a slide-to-act button: released at the end it reports the slide to a
 * SlideButtonListener, and on every release it springs back to the start.
 */
public class SlideButton extends SeekBar {

    private OnSeekBarChangeListener listener;

    public SlideButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        listener = l;
        super.setOnSeekBarChangeListener(l);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (getProgress() >= getMax() && listener instanceof SlideButtonListener) {
                ((SlideButtonListener) listener).handleSlide();
            }
            setProgress(0);
        }
        return handled;
    }
}
