/*
 * Holds composable slots for the day widget: a list footer that adds 52dp of blank space after the
 * last item, plus tail, empty-content and today-button slots whose bodies are empty, so they
 * render nothing.
 */
package com.ellator.mobile.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.lazy.LazyItemScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height

/** Blank space at the end of the day list. */
internal val dayWidgetListFooter: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = GlanceModifier.fillMaxWidth().height(52.dp))
}

internal val dayWidgetTailSlice: @Composable () -> Unit = {}

internal val dayWidgetEmptyContent: @Composable () -> Unit = {}

internal val dayWidgetTodayButtonSpace: @Composable () -> Unit = {}
