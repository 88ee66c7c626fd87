/*
 * Connects the system's app-widget broadcasts to MonthWidget through Glance's receiver.
 */
package com.ellator.mobile.widgets

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class MonthWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = MonthWidget()
}
