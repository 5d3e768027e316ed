package com.rallanix.nanu.utils;

import android.os.SystemClock;

/**
 * The call timer: the time from start() to stop(), or to now while it runs, as minutes and the
 * seconds within the minute.
 */
public class Stopwatch {
    private long startTime;
    private long stopTime;
    private boolean running;

    public void start() {
        startTime = SystemClock.elapsedRealtime();
        running = true;
    }

    public void stop() {
        stopTime = SystemClock.elapsedRealtime();
        running = false;
    }

    private long getElapsedTime() {
        return (running ? SystemClock.elapsedRealtime() : stopTime) - startTime;
    }

    public long getElapsedTimeMin() {
        return getElapsedTime() / 60000;
    }

    public long getElapsedTimeSecs() {
        return getElapsedTime() / 1000 % 60;
    }
}
