package com.ellator.mobile.ui

import com.ellator.mobile.model.Card

object InboxItemsKeyDefault : Function1<Card, Void?> {
  /**
   * Returns null for every card, so no card gets a key of its own.
   */
  public override fun invoke(it: Card): Void? = null
}
