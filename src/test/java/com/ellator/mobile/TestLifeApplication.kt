package com.ellator.mobile

import android.app.Application

/**
 * TEMPORARY: Robolectric uses `Test<manifest application>` when it exists. LifeApplication is still
 * excluded from the build, so tests get this plain Application; delete this file when
 * LifeApplication.kt leaves the exclusion list (the keystore stand-in needs no application).
 */
class TestLifeApplication : Application()
