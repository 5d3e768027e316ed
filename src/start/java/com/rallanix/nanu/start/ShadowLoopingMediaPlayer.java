package com.rallanix.nanu.start;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Robolectric's MediaPlayer, but a looping player (the ringtone of an incoming call) keeps one next
 * event: at the end of the media its restart schedules the next round, and its event handler then
 * schedules the same round again, so the rounds double each time (half a minute of ringing leaves some
 * hundred thousand events on the main looper). An event posted again replaces the one still waiting.
 * Named in robolectric.properties (shadows).
 */
@Implements(MediaPlayer.class)
public class ShadowLoopingMediaPlayer extends ShadowMediaPlayer {

    @Override
    public void postEventDelayed(MediaEvent e, long delay) {
        getHandler().removeMessages(MEDIA_EVENT, e);
        super.postEventDelayed(e, delay);
    }
}
