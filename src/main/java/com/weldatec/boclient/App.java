package com.weldatec.boclient;

import android.app.Application;

import androidx.work.Configuration;

/** Lets WorkManager.getInstance(ctx) initialize on demand, with the default configuration. */
public class App extends Application implements Configuration.Provider {

    @Override
    public Configuration getWorkManagerConfiguration() {
        // Nothing is customized, so workers run with WorkManager's default executor and factory.
        return new Configuration.Builder().build();
    }
}
