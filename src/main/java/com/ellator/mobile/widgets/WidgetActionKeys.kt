package com.ellator.mobile.widgets

import androidx.glance.action.ActionParameters

/** Parameter keys that widget actions hand to their callbacks. */
object WidgetActionKeys {
    val CARD_ID = ActionParameters.Key<String>("card_id")
    val BOARD_ID = ActionParameters.Key<String>("board_id")
    val COLUMN_ID = ActionParameters.Key<String>("column_id")
}

/** Signed step of the previous/next buttons: days for the Day widget, months for the Month widget. */
val NAV_DELTA = ActionParameters.Key<Int>("nav_delta")
