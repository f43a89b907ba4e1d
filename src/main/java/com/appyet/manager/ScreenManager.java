/*
 * Holds the screen last passed to setCurrentScreen; it stays null until the first call.
 */
package com.appyet.manager;

import app.feed.core.Constants;

/** Remembers which screen is shown. */
public class ScreenManager {
    private Constants.Screen currentScreen;

    public void setCurrentScreen(Constants.Screen currentScreen) {
        this.currentScreen = currentScreen;
    }
}
