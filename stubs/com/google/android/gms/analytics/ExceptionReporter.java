// Stand-in for Google Analytics' ExceptionReporter (no analytics SDK is served): sends an exception
// hit through the tracker, then hands the throwable on.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler next;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler next, Context context) {
        this.tracker = tracker;
        this.next = next;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Map<String, String> hit = new HashMap<>();
        hit.put("hitType", "exception");
        hit.put("description", String.valueOf(throwable));
        tracker.send(hit);
        if (next != null) {
            next.uncaughtException(thread, throwable);
        }
    }
}
