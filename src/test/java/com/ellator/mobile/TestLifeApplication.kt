package com.ellator.mobile

import androidx.work.testing.WorkManagerTestInitHelper

/**
 * The application of every Robolectric test: Robolectric picks `Test<manifest application>` by
 * itself. WorkManager gets its test implementation before the app's onCreate schedules work (on a
 * device androidx.startup initializes it first); run work with WorkManagerTestInitHelper's driver.
 */
class TestLifeApplication : LifeApplication() {
    override fun onCreate() {
        WorkManagerTestInitHelper.initializeTestWorkManager(this)
        super.onCreate()
    }
}
