package com.cybevex.cgspeedcamdownloader;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

/**
 * The manifest's CGSDApplication with the device's part that Robolectric lacks: WorkManager is
 * initialized (here, its test form) before the app's own onCreate, as the start-up provider does.
 */
public class TestApplication extends CGSDApplication {
    @Override
    public void onCreate() {
        WorkManagerTestInitHelper.initializeTestWorkManager(this,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        super.onCreate();
    }
}
