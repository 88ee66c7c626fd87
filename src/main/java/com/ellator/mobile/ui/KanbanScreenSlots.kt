/*
 * Defines fixed composable slot contents for the Kanban screen: icons whose contentDescription
 * gives screen readers Russian text, and plain Text labels. Each lambda is built once as a field
 * of a singleton object, so every read returns the same instance. Slots without a receiver suit
 * icon or label parameters; RowScope ones suit button content.
 */
package com.ellator.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object KanbanScreenSlots {
    @JvmField
    val searchIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Search, contentDescription = "Поиск") }

    @JvmField
    val syncIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Sync, contentDescription = "Синхронизировать")
    }

    @JvmField
    val renameBoardIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.MoreHoriz, contentDescription = "Переименовать доску")
    }

    /**
     * Same icon as renameBoardIcon. The two differ only in contentDescription, which screen readers
     * announce for an icon with no text.
     */
    @JvmField
    val columnActionsIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.MoreHoriz, contentDescription = "Действия колонки")
    }

    @JvmField
    val renameLabel: @Composable () -> Unit = { Text("Переименовать") }

    @JvmField
    val moveLeftLabel: @Composable () -> Unit = { Text("Сдвинуть влево") }

    @JvmField
    val moveRightLabel: @Composable () -> Unit = { Text("Сдвинуть вправо") }

    @JvmField
    val colorLabel: @Composable () -> Unit = { Text("Цвет") }

    @JvmField
    val newBoardLabel: @Composable () -> Unit = { Text("Новая доска") }

    /**
     * Renders nothing; fits a slot parameter that must be non-null but should show no content.
     */
    @JvmField
    val emptyContent: @Composable () -> Unit = {}

    @JvmField
    val searchLabel: @Composable () -> Unit = { Text("Поиск") }

    /**
     * The RowScope receiver matches Material 3 button content slots, whose children are laid out
     * in a Row.
     */
    @JvmField
    val resetColorLabel: @Composable RowScope.() -> Unit = { Text("Сбросить цвет") }

    @JvmField
    val moveButtonContent: @Composable RowScope.() -> Unit = { Text("Переместить") }

    @JvmField
    val cancelButtonContent: @Composable RowScope.() -> Unit = { Text("Отмена") }

    @JvmField
    val addIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Add, contentDescription = "Добавить")
    }

    /**
     * Same Add image as addIcon; only the announced description differs.
     */
    @JvmField
    val addColumnIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Add, contentDescription = "Добавить колонку")
    }

    /**
     * Uses MoreHoriz, so it looks like renameBoardIcon and columnActionsIcon; only its description
     * tells them apart.
     */
    @JvmField
    val moveCardIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.MoreHoriz, contentDescription = "Переместить карточку")
    }

    /**
     * Same text as moveButtonContent but without a RowScope receiver, so it fits non-button slots.
     */
    @JvmField
    val moveLabel: @Composable () -> Unit = { Text("Переместить") }

    @JvmField
    val toInboxButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Во входящие",
            modifier = Modifier.fillMaxWidth()
        )
    }
}
