/*
 * Maps a list index to the content type of the calendar item at that position.
 */
package com.ellator.mobile.ui

import com.ellator.mobile.model.CalendarItem

class AgendaItemsContentType(
  private val contentType: Function1<CalendarItem, Any?>,
  private val items: List<CalendarItem>,
) : Function1<Int, Any?> {
  public override fun invoke(index: Int): Any? = contentType(items[index])
}
