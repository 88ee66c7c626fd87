/*
 * Maps a list index to the content type of the card at that position.
 */
package com.ellator.mobile.ui

import com.ellator.mobile.model.Card

class InboxItemsContentType(
  private val contentType: Function1<Card, Any?>,
  private val items: List<Card>,
) : Function1<Int, Any?> {
  public override fun invoke(index: Int): Any? = contentType(items[index])
}
