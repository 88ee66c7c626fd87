package com.ellator.mobile.ui

import com.ellator.mobile.model.Card

object InboxItemsContentTypeDefault : (Card) -> Any? {
  /**
   * Returns null for every card, so all cards share one content type.
   */
  override fun invoke(card: Card): Any? = null
}
