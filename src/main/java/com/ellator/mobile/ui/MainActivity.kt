/*
 * Hosts the main Compose app and feeds it the shared repository plus the current deep link, which
 * is kept as Compose state so the UI recomposes when it changes. Each deep link is built with a
 * request id that is saved across recreation and goes up by one for every new intent. While the
 * activity is resumed, every snapshot that reports a connection calls recordForeground. Every
 * resume also reads a single snapshot and starts a sync when it is connected.
 */
package com.ellator.mobile.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.ellator.mobile.data.LifeRepository
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private lateinit var repository: LifeRepository
    /**
     * Sequence number attached to each deep link; it survives recreation through the saved
     * instance state.
     */
    private var deepLinkRequestId = 0L
    private var deepLink by mutableStateOf(DeepLink.fromIntent(null))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = LifeRepository.get(this)
        // A fresh launch starts at 1; a recreated activity keeps its saved id, so the restored
        // deep link carries the same id.
        deepLinkRequestId = savedInstanceState?.getLong("deep_link_request_id") ?: 1L
        deepLink = DeepLink.fromIntent(intent, deepLinkRequestId)
        // repeatOnLifecycle cancels the collection when the activity leaves RESUMED and restarts
        // it on the next resume.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                repository.snapshots.collect { snapshot ->
                    if (snapshot.connected) repository.recordForeground()
                }
            }
        }
        setContent {
            LifeOsApp(repository, deepLink) { deepLink = it }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putLong("deep_link_request_id", deepLinkRequestId)
        super.onSaveInstanceState(outState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Pre-increment gives every new intent the next id, for example 1 at launch, then 2, then
        // 3.
        deepLink = DeepLink.fromIntent(intent, ++deepLinkRequestId)
    }

    override fun onResume() {
        super.onResume()
        // onResume can run without onCreate having assigned the repository; this guard prevents an
        // uninitialized-property exception.
        if (!::repository.isInitialized) return
        lifecycleScope.launch {
            val connected = try {
                // A failed snapshot read counts as not connected, so no sync is attempted.
                repository.snapshot().connected
            } catch (e: Exception) {
                false
            }
            if (connected) repository.sync()
        }
    }
}
