/*
 * Hands ConnectionCheck the application context once, when the process starts.
 */
package com.lorralio.ahlimassri;

import android.app.Application;

public class AudioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ConnectionCheck.init(this);
    }
}
