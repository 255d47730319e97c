// Stand-in for Google Analytics' Tracker (no analytics SDK is served): keeps the screen name and
// logs each hit instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> logged = new HashMap<>(hit);
        if (screenName != null) {
            logged.put("screenName", screenName);
        }
        Log.i("Tracker", trackingId + " " + logged);
    }
}
