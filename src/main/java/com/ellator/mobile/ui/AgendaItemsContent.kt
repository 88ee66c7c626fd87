/*
 * Draws one lazy-list row per calendar item. Compose calls invoke with the item scope and index,
 * and the change flags decide whether the row runs again. A row that runs passes the item at that
 * index, with the open callback, to CalendarRow.
 */
package com.ellator.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.ellator.mobile.model.CalendarItem

/**
 * Item content of the agenda list: draws one [CalendarRow] per calendar item.
 */
class AgendaItemsContent(
  private val items: List<CalendarItem>,
  private val open: Function1<CalendarItem, Unit>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  public override fun invoke(
    it: LazyItemScope,
    index: Int,
    composer: Composer,
    `$changed`: Int,
  ) {
    sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
    var dirty = `$changed`
    // When the caller gives no information in bits 1-2, the composer is asked about the scope:
    // 0b0100 marks it changed and 0b0010 marks it unchanged. Bits 4-5 are filled the same way for
    // index.
    if (`$changed` and 0b0110 == 0) {
      dirty =
        dirty or if (composer.changed(it)) 0b0100 else 0b0010
    }
    if (`$changed` and 0b00110000 == 0) {
      dirty =
        dirty or if (composer.changed(index)) 0b00100000 else 0b00010000
    }
    if (composer.shouldExecute(dirty and 0b10010011 != 0b10010010, dirty and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(
          802480018,
          dirty,
          -1,
          "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
        )
      }
      // index must lie within items, or the lookup throws.
      val item = items[index]
      composer.startReplaceGroup(624979434)
      sourceInformation(composer, "CN(item)*843@51379L23:LifeOsApp.kt#lb2l7j")
      CalendarRow(item, open, composer, 0)
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
