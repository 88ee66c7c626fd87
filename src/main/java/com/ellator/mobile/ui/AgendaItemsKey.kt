/*
 * Maps a list index to the key of the calendar item stored there.
 */
package com.ellator.mobile.ui

import com.ellator.mobile.model.CalendarItem

class AgendaItemsKey(
  private val key: (CalendarItem) -> Any,
  private val items: List<CalendarItem>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
