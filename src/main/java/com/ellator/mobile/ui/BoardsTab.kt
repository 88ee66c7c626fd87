package com.ellator.mobile.ui

import androidx.compose.runtime.Composable
import com.ellator.mobile.data.LifeRepository
import com.ellator.mobile.data.MobileSnapshot
import com.ellator.mobile.model.Card

// PLACEHOLDER: the boards issue fills this tab of LifeOsApp (KanbanScreen with its dialogs).
@Composable
fun BoardsTab(repository: LifeRepository, snapshot: MobileSnapshot, onOpenCard: (Card) -> Unit) {
}
