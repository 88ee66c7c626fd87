package com.ellator.mobile.ui

import com.ellator.mobile.model.CalendarItem

/**
 * Returns null for every item, so all items share one content type.
 */
object AgendaItemsContentTypeDefault : (CalendarItem) -> Any? {
  override fun invoke(item: CalendarItem): Any? = null
}
