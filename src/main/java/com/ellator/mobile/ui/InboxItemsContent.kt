/*
 * Draws one lazy-list row per inbox card. For the card at the given index it builds or reuses a
 * remembered InboxTaskToggle, then passes that toggle and the open callback to TaskRow. Flags for
 * the scope and the index decide whether the row runs again or keeps its previous output.
 */
package com.ellator.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.ellator.mobile.data.LifeRepository
import com.ellator.mobile.model.Card

/**
 * Item content of the inbox list: draws one [TaskRow] per card, with a remembered
 * toggle that queues the completion action.
 */
class InboxItemsContent(
  private val items: List<Card>,
  private val open: Function1<Card, Unit>,
  private val enqueue: (suspend () -> Unit) -> Unit,
  private val repository: LifeRepository,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  public override fun invoke(
    it: LazyItemScope,
    index: Int,
    composer: Composer,
    `$changed`: Int,
  ) {
    sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
    var dirty = `$changed`
    // Bits 1-2 and 4-5 of $changed carry what the caller knows about the scope and the index. The
    // composer is asked directly only when a pair is zero.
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
      val card = items[index]
      composer.startReplaceGroup(2100160501)
      sourceInformation(composer, "CN(card)*698@41003L75,698@40983L95:LifeOsApp.kt#lb2l7j")
      sourceInformationMarkerStart(composer, 1314673722, "CC(remember):LifeOsApp.kt#9igjgp")
      // The toggle is rebuilt when enqueue, repository or the card instance differs from the last
      // composition, or on the first run, when the slot holds Composer.Empty. Otherwise the same
      // instance is reused, so TaskRow keeps receiving an unchanged callback.
      val invalid = composer.changed(enqueue) or
        composer.changedInstance(repository) or
        composer.changedInstance(card)
      var remembered = composer.rememberedValue()
      if (invalid || remembered === Composer.Empty) {
        remembered = InboxTaskToggle(enqueue, repository, card)
        composer.updateRememberedValue(remembered)
      }
      @Suppress("UNCHECKED_CAST")
      val onToggle = remembered as (Boolean) -> Unit
      sourceInformationMarkerEnd(composer)
      TaskRow(card, open, onToggle, composer, 0)
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
