package com.ellator.mobile.ui

import com.ellator.mobile.model.CalendarItem

/**
 * Returns null for every item, so no item gets a key of its own.
 */
object AgendaItemsKeyDefault : Function1<CalendarItem, Void?> {
  public override fun invoke(it: CalendarItem): Void? = null
}
