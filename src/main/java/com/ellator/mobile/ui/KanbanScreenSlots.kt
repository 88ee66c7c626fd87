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

/**
 * Each field holds one lambda instance created once, so every caller gets the same object back and
 * not a fresh lambda on each recomposition.
 */
internal object ComposableSingletonsKanbanScreen {
    @JvmField
    val `lambda-1`: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Search, contentDescription = "Поиск") }

    @JvmField
    val `lambda-2`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Sync, contentDescription = "Синхронизировать")
    }

    @JvmField
    val `lambda-3`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.MoreHoriz, contentDescription = "Переименовать доску")
    }

    /**
     * Same icon as lambda-3. The two differ only in contentDescription, which screen readers
     * announce for an icon with no text.
     */
    @JvmField
    val `lambda-4`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.MoreHoriz, contentDescription = "Действия колонки")
    }

    @JvmField
    val `lambda-5`: @Composable () -> Unit = { Text("Переименовать") }

    @JvmField
    val `lambda-6`: @Composable () -> Unit = { Text("Сдвинуть влево") }

    @JvmField
    val `lambda-7`: @Composable () -> Unit = { Text("Сдвинуть вправо") }

    @JvmField
    val `lambda-8`: @Composable () -> Unit = { Text("Цвет") }

    @JvmField
    val `lambda-9`: @Composable () -> Unit = { Text("Новая доска") }

    /**
     * Empty content: passing it draws nothing in that slot.
     */
    @JvmField
    val `lambda-10`: @Composable () -> Unit = {}

    @JvmField
    val `lambda-12`: @Composable () -> Unit = { Text("Поиск") }

    /**
     * Fields typed RowScope.() can be used only where a slot supplies a RowScope receiver. The
     * plain () -> Unit fields cannot be passed there.
     */
    @JvmField
    val `lambda-15`: @Composable RowScope.() -> Unit = { Text("Сбросить цвет") }

    @JvmField
    val `lambda-19`: @Composable RowScope.() -> Unit = { Text("Переместить") }

    @JvmField
    val `lambda-21`: @Composable RowScope.() -> Unit = { Text("Отмена") }

    @JvmField
    val `lambda-23`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Add, contentDescription = "Добавить")
    }

    @JvmField
    val `lambda-24`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Add, contentDescription = "Добавить колонку")
    }

    @JvmField
    val `lambda-25`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.MoreHoriz, contentDescription = "Переместить карточку")
    }

    @JvmField
    val `lambda-28`: @Composable () -> Unit = { Text("Переместить") }

    /**
     * fillMaxWidth makes the text take the whole width the row offers.
     */
    @JvmField
    val `lambda-30`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Во входящие",
            modifier = Modifier.fillMaxWidth()
        )
    }
}
