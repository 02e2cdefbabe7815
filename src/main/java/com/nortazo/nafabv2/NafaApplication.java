/*
 * Hands WorkManager a fresh default Configuration through Configuration.Provider; the tests
 * replace it with WorkManagerTestInitHelper.
 */
package com.nortazo.nafabv2;

import android.app.Application;

import androidx.work.Configuration;

/**
 * Initialise WorkManager à la demande, avec sa configuration par défaut.
 */
public class NafaApplication extends Application implements Configuration.Provider {

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
