package com.zaltatro.android.common.utils;

import android.os.SystemClock;
import android.util.Log;

/**
 * Stand-in for the host app's timing logger.
 */
public class PerfTracer {
    private final String tag;
    private long start;

    public PerfTracer(String tag) {
        this.tag = tag;
    }

    public void begin() {
        start = SystemClock.uptimeMillis();
    }

    public void end(String what) {
        Log.d(tag, what + ": " + (SystemClock.uptimeMillis() - start) + " ms");
    }
}
