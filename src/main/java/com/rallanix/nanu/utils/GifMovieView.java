/*
 * Decodes a raw GIF resource into a Movie and loops it: each onDraw picks the frame from the time
 * elapsed since the first draw after setMovieResource. While the view is visible, each draw asks
 * for the next animation frame.
 */
package com.rallanix.nanu.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Plays an animated GIF resource in a loop.
 */
public class GifMovieView extends View {

    private Movie mMovie;
    private long mMovieStart;

    public GifMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie draws only on a software canvas.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void setMovieResource(int resId) {
        InputStream is = getResources().openRawResource(resId);
        try {
            mMovie = Movie.decodeStream(is);
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
        // Zero means "not started yet", so the next onDraw takes its own time as the start and the
        // animation begins at frame zero.
        mMovieStart = 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMovie != null) {
            // The view takes the GIF's own pixel size, whatever the parent offers.
            setMeasuredDimension(mMovie.width(), mMovie.height());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMovie == null) return;
        long now = SystemClock.uptimeMillis();
        if (mMovieStart == 0) mMovieStart = now;
        // A GIF that reports no duration gets 1000 ms, which keeps the modulo from dividing by
        // zero. Example: 2500 ms after the start, a 1000 ms movie shows time 500.
        int duration = mMovie.duration() > 0 ? mMovie.duration() : 1000;
        mMovie.setTime((int) ((now - mMovieStart) % duration));
        mMovie.draw(canvas, 0, 0);
        if (getVisibility() == View.VISIBLE) postInvalidateOnAnimation();
    }
}
