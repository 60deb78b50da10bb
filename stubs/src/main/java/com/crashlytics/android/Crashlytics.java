package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash-reporting kit, which no registry serves: it logs the user
 * name it is given and reports nothing.
 */
public class Crashlytics {

    public static void setUserName(String name) {
        Log.i("Crashlytics", "stand-in: user " + name);
    }
}
