package com.appyet.manager;

import android.util.Log;

/** Stand-in for the analytics service (not rebuilt): logs the screens shown. */
public class Tracker {
    public void trackScreen(String screenName) {
        Log.i("Tracker", "screen " + screenName);
    }
}
