package com.ellator.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val addSubitemText = @Composable { Text("Добавить подпункт") }

internal val renameText = @Composable { Text("Переименовать") }

internal val aboveText = @Composable { Text("Выше") }

internal val belowText = @Composable { Text("Ниже") }

internal val moveToPreviousText = @Composable { Text("Вложить в предыдущий") }

internal val atLevelAboveText = @Composable { Text("На уровень выше") }

internal val createIncomingTaskText = @Composable { Text("Создать дело во входящих") }

/**
 * The color is read from MaterialTheme when composed, so it follows the active theme's error
 * color.
 */
internal val deleteErrorText = @Composable { Text("Удалить", color = MaterialTheme.colorScheme.error) }

/**
 * The RowScope receiver matches the content slot of Material3 buttons, so these lambdas can be
 * passed straight in as button content. Lambdas without a receiver fit slots such as dialog titles
 * or text field labels.
 */
internal val addItemTextButton: @Composable RowScope.() -> Unit = { Text("Добавить пункт") }

internal val finishReviewTextButton: @Composable RowScope.() -> Unit = { Text("Завершить обзор") }

internal val saveTextButton: @Composable RowScope.() -> Unit = { Text("Сохранить") }

internal val cancelTextButton: @Composable RowScope.() -> Unit = { Text("Отмена") }

internal val nameLabel = @Composable { Text("Название") }

internal val deleteTextButton: @Composable RowScope.() -> Unit = { Text("Удалить") }

internal val cancelDeleteTextButton: @Composable RowScope.() -> Unit = { Text("Отмена") }

internal val deleteWarningText = @Composable { Text("Пункт будет удалён вместе со всеми подпунктами.") }

/**
 * The second argument is the content description that accessibility services announce.
 */
internal val createListIcon = @Composable { Icon(Icons.Default.Add, "Создать список") }

internal val createTextButton: @Composable RowScope.() -> Unit = { Text("Создать") }

internal val cancelCreateTextButton: @Composable RowScope.() -> Unit = { Text("Отмена") }

internal val newListText = @Composable { Text("Новый список") }

internal val listNameLabel = @Composable { Text("Название") }
