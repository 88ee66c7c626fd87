package com.ellator.mobile

import android.app.Application
import com.ellator.mobile.notifications.EventNotifications
import com.ellator.mobile.widgets.DayWidgetClock
import com.ellator.mobile.work.SyncScheduler

/** App-wide wiring: starts the widget clock and schedules background sync and event notifications. */
open class LifeApplication : Application() {
    /**
     * Runs once per process start, before any activity, widget or worker, so the clock, sync and
     * notifications are set up whenever the app launches.
     */
    override fun onCreate() {
        super.onCreate()
        DayWidgetClock.start(this)
        SyncScheduler.periodic(this)
        EventNotifications.schedule(this)
    }
}
