/*
 * Groups two Context callbacks: a plain one that enqueues work and a suspending one that refreshes
 * UI surfaces.
 */
package com.ellator.mobile.data

import android.content.Context
import com.ellator.mobile.notifications.EventNotifications
import com.ellator.mobile.widgets.WidgetUpdates
import com.ellator.mobile.work.SyncScheduler

data class RepositoryHooks(
    val enqueue: (Context) -> Unit,
    val widgets: suspend (Context) -> Unit
) {
    companion object {
        /**
         * Enqueue delegates to SyncScheduler; widgets updates widgets first, then refreshes event
         * notifications.
         */
        val DEFAULT = RepositoryHooks(
            enqueue = { SyncScheduler.enqueue(it) },
            widgets = { context ->
                WidgetUpdates.update(context)
                EventNotifications.refresh(context)
            }
        )

        /**
         * Both callbacks ignore the Context and do nothing.
         */
        val NO_OP = RepositoryHooks(enqueue = { _ -> }, widgets = { _ -> })
    }
}
