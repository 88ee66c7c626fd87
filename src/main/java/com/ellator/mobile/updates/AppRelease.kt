/*
 * Serializable description of an app release: version, APK path, checksum, size and minimum SDK.
 */
package com.ellator.mobile.updates

import kotlinx.serialization.Serializable

@Serializable
data class AppRelease(
    val schemaVersion: Int,
    val versionCode: Long,
    val versionName: String,
    val apkPath: String,
    val sha256: String,
    val sizeBytes: Long,
    val minSdk: Int
)
