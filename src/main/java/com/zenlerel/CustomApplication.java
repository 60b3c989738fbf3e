/*
 * Application subclass whose onCreate only calls the superclass.
 */
package com.zenlerel;

import android.app.Application;

public final class CustomApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
