package com.ellator.mobile.ui

import androidx.compose.runtime.Composable
import com.ellator.mobile.data.LifeRepository
import com.ellator.mobile.data.MobileSnapshot

// PLACEHOLDER: the calendar issue fills this tab of LifeOsApp (views, event editor and dialogs).
@Composable
fun CalendarTab(repository: LifeRepository, snapshot: MobileSnapshot, deepLink: DeepLink, requestNotifications: () -> Unit) {
}
