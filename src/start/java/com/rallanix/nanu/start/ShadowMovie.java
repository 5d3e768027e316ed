package com.rallanix.nanu.start;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;

/**
 * android.graphics.Movie (an animated GIF) has no implementation on the JVM host: there decodeStream
 * gives null, and the app's GifMovieView, left without a movie, takes the whole screen and pushes the
 * onboarding texts out of sight. Here a movie is the GIF's first frame, decoded by BitmapFactory, of
 * the GIF's size; it stands still. Named in robolectric.properties (shadows).
 */
@Implements(Movie.class)
public class ShadowMovie {
    private Bitmap frame;

    @Implementation
    protected static Movie decodeStream(InputStream is) {
        Bitmap frame = BitmapFactory.decodeStream(is);
        if (frame == null) {
            return null;
        }
        Movie movie = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
        ((ShadowMovie) Shadow.extract(movie)).frame = frame;
        return movie;
    }

    @Implementation
    protected int width() {
        return frame.getWidth();
    }

    @Implementation
    protected int height() {
        return frame.getHeight();
    }

    @Implementation
    protected boolean isOpaque() {
        return !frame.hasAlpha();
    }

    @Implementation
    protected int duration() {
        return 0;
    }

    @Implementation
    protected boolean setTime(int relativeMilliseconds) {
        return true;
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y, Paint paint) {
        canvas.drawBitmap(frame, x, y, paint);
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y) {
        canvas.drawBitmap(frame, x, y, null);
    }

    @Implementation
    protected void finalize() {
    }
}
