/*
 * Asks the app widgets to update and discards any exception the update throws.
 */
package com.ellator.mobile.ui

import android.content.Context
import com.ellator.mobile.widgets.WidgetUpdates

internal suspend fun Context.refreshWidgets() {
  runCatching { WidgetUpdates.update(this) }
}
