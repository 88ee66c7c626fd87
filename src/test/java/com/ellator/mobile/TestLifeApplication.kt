package com.ellator.mobile

import android.app.Application
import androidx.work.testing.WorkManagerTestInitHelper

/**
 * The application of every Robolectric test: Robolectric picks `Test<manifest application>` by
 * itself. WorkManager gets its test implementation before the app's onCreate schedules work (on a
 * device androidx.startup initializes it first); run work with WorkManagerTestInitHelper's driver.
 *
 * TEMPORARY: extends Application while LifeApplication is excluded from the build. When
 * LifeApplication.kt leaves the exclusion list, make it `open class LifeApplication` and extend it here.
 */
class TestLifeApplication : Application() {
    override fun onCreate() {
        WorkManagerTestInitHelper.initializeTestWorkManager(this)
        super.onCreate()
    }
}
