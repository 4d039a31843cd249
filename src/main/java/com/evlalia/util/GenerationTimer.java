/*
 * Measures wall-clock time between start() and stop() and writes the result, after a message, to
 * an output stream that defaults to System.out. Timing and output happen only if the debug.timer
 * system property was set when the class loaded; otherwise the fields stay zero. stop() derives
 * the whole minutes and leftover seconds that the getters and stream methods report, so it must
 * follow start() and precede them.
 */
package com.evlalia.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This timer is used to time different sections of code.
 *
 */

public class GenerationTimer {

    private long startTimeMillis = 0;
    private long endTimeMillis = 0;
    private long minutesElapsed = 0;
    private float secondsElapsed = 0;
    private boolean useTimer = false;
    private OutputStream out = null;

    /**
     * Boolean.getBoolean is true only when the system property's text equals "true", ignoring
     * case.
     */
    private static final boolean GENERATION_TIMER_ENABLED = Boolean.getBoolean("debug.timer");
    private static final String GENERATION_TIMER_LINE_SEPARATOR = System.getProperty("line.separator");

    public GenerationTimer() {
        this.out = System.out;
        this.useTimer = GENERATION_TIMER_ENABLED;
    }

    public GenerationTimer(OutputStream out) {
        this.useTimer = GENERATION_TIMER_ENABLED;
        if (out == null) {
            this.out = System.out;
        } else {
            this.out = out;
        }
    }

    public void start() {
        if (useTimer) {
            startTimeMillis = System.currentTimeMillis();
        }
    }

    public void stop() {
        if (useTimer) {
            endTimeMillis = System.currentTimeMillis();
            long deltaTimeMillis = endTimeMillis - startTimeMillis;
            minutesElapsed = deltaTimeMillis / (1000 * 60);
            // Seconds are what remains after whole minutes. For example, 125500 ms gives 2 minutes
            // and (125500 - 120000) / 1000 = 5.5 seconds.
            secondsElapsed = (deltaTimeMillis - (minutesElapsed * 60 * 1000.f)) / 1000.f;
        }
    }

    public long getMinutesElapsed() {
        return minutesElapsed;
    }

    public void streamMinutesElapsed(String message) {
        if (useTimer) {
            String buffer = message + Long.toString(minutesElapsed) + GENERATION_TIMER_LINE_SEPARATOR;
            try {
                // The bytes use the platform default charset. A failed write prints its stack
                // trace instead of propagating.
                out.write(buffer.getBytes());
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }
    }

    public float getSecondsElapsed() {
        return secondsElapsed;
    }

    public void streamSecondsElapsed(String message) {
        if (useTimer) {
            String buffer = message + Float.toString(secondsElapsed) + GENERATION_TIMER_LINE_SEPARATOR;
            try {
                out.write(buffer.getBytes());
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }
    }

    public long getMillisecondsElapsed() {
        // Unlike the stream methods, this is not gated by useTimer. While the timer is disabled
        // both stamps stay 0, so it returns 0.
        return endTimeMillis - startTimeMillis;
    }

    public void streamMillisecondsElapsed(String message) {
        if (useTimer) {
            String buffer = message + Long.toString(endTimeMillis - startTimeMillis) + GENERATION_TIMER_LINE_SEPARATOR;
            try {
                out.write(buffer.getBytes());
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }

    }
}
