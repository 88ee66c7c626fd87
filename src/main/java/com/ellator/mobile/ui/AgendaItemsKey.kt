package com.ellator.mobile.ui

import com.ellator.mobile.model.CalendarItem

class AgendaItemsKey(
  private val key: Function1<CalendarItem, Any?>,
  private val items: List<CalendarItem>,
) : Function1<Int, Any?> {
  /**
   * Maps a list position to its item's key; index must be within items.
   */
  public override fun invoke(index: Int): Any? = key(items[index])
}
