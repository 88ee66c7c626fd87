/*
 * Maps a list index to the key of the card stored there.
 */
package com.ellator.mobile.ui

import com.ellator.mobile.model.Card

class InboxItemsKey(
  private val key: (Card) -> Any,
  private val items: List<Card>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
