/*
 * Stores a card's position in root coordinates under its id each time layout reports it,
 * overwriting the previous entry so drag callbacks read current origins.
 */
package com.ellator.mobile.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot

import com.ellator.mobile.model.Card

internal class CardOriginTracker(
    private val cardOrigins: MutableMap<String, Offset>,
    private val card: Card,
) : (LayoutCoordinates) -> Unit {
  override fun invoke(it: LayoutCoordinates) {
    cardOrigins[card.id] = it.positionInRoot()
  }
}
