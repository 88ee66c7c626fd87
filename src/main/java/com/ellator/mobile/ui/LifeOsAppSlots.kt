/*
 * Holds fixed Compose slot contents (icons, labels, titles and empty placeholders) as lambdas kept
 * in a single object. Each val is built once, so every caller shares the same lambda instance
 * instead of making a new one at each call site. Two shapes appear: plain () -> Unit for icon,
 * label, title and text slots, and RowScope.() -> Unit for content that runs inside a Row, the
 * shape Material3 button content takes. Neither shape can be passed where the other is expected,
 * so the receiver decides which parameters a lambda fits. No state is read or kept, so the order
 * of use does not matter.
 */
package com.ellator.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack as ArrowBackFilled
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.ViewKanban
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shared composable slot contents (icons and labels) used by the LifeOsApp screens. */
object LifeOsAppSlots {
  /**
   * The auto-mirrored arrow flips in right-to-left layouts. previousIcon, further down, uses the
   * non-mirrored arrow with the same description.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
  }

  /**
   * RowScope receiver lets this be passed directly as the content of a Material3 button.
   */
  internal val remindButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Напомнить")
  }

  internal val tasksBeforeLabel: @Composable RowScope.() -> Unit = {
    Text("Задачи до")
  }

  /**
   * A null contentDescription makes screen readers skip the icon, so any meaning must come from
   * text next to it.
   */
  internal val syncIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Sync, contentDescription = null)
  }

  internal val editIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Edit, contentDescription = "Изменить")
  }

  /**
   * Uses the same List icon as listsTabIcon; only the content description tells the two apart for
   * accessibility.
   */
  internal val inboxTabIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.List, contentDescription = "Входящие")
  }

  internal val inboxTabLabel: @Composable () -> Unit = {
    Text("Входящие")
  }

  internal val boardTabIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ViewKanban, contentDescription = "Доска")
  }

  internal val boardTabLabel: @Composable () -> Unit = {
    Text("Доска")
  }

  internal val calendarTabIcon: @Composable () -> Unit = {
    Icon(Icons.Default.CalendarMonth, contentDescription = "Календарь")
  }

  internal val calendarTabLabel: @Composable () -> Unit = {
    Text("Календарь")
  }

  internal val listsTabIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.List, contentDescription = "Списки")
  }

  internal val listsTabLabel: @Composable () -> Unit = {
    Text("Списки")
  }

  internal val settingsTabIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Settings, contentDescription = "Настройки")
  }

  internal val settingsTabLabel: @Composable () -> Unit = {
    Text("Настройки")
  }

  internal val addIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Add, contentDescription = "Добавить")
  }

  /**
   * Emits nothing; for required slots that should render blank, shared as one instance wherever it
   * is passed.
   */
  internal val emptyContent: @Composable () -> Unit = {
  }

  /**
   * Same text as cancelLabel and disconnectCancelLabel, but a separate lambda, so changing one
   * leaves the others as they are.
   */
  internal val editorCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена")
  }

  internal val editScopeTitle: @Composable () -> Unit = {
    Text("Для какого события?")
  }

  /**
   * Its text matches editOccurrenceLabel, and wholeSeriesLabel's text differs from
   * editSeriesLabel's, so the two scope choices are worded independently in two places.
   */
  internal val thisEventOnlyLabel: @Composable RowScope.() -> Unit = {
    Text("Только это событие")
  }

  internal val wholeSeriesLabel: @Composable RowScope.() -> Unit = {
    Text("Вся серия")
  }

  /**
   * Another no-op lambda, separate from emptyContent though it behaves the same.
   */
  internal val emptyDialogText: @Composable () -> Unit = {
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена")
  }

  /**
   * Plain () -> Unit without a RowScope receiver, so it cannot be used as button content the way
   * editOccurrenceLabel can.
   */
  internal val editLabel: @Composable () -> Unit = {
    Text("Изменить")
  }

  internal val editOccurrenceLabel: @Composable RowScope.() -> Unit = {
    Text("Только это событие")
  }

  internal val editSeriesLabel: @Composable RowScope.() -> Unit = {
    Text("Всю серию")
  }

  /**
   * These field labels take no receiver, the shape a text field's label slot expects.
   */
  internal val serverAddressLabel: @Composable () -> Unit = {
    Text("Адрес сервиса")
  }

  internal val loginLabel: @Composable () -> Unit = {
    Text("Логин")
  }

  internal val passwordLabel: @Composable () -> Unit = {
    Text("Пароль")
  }

  internal val tokenLabel: @Composable () -> Unit = {
    Text("Токен")
  }

  internal val tokenLoginButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Войти по токену")
  }

  internal val allLabel: @Composable RowScope.() -> Unit = {
    Text("Все")
  }

  internal val titleLabel: @Composable () -> Unit = {
    Text("Название")
  }

  internal val notesLabel: @Composable () -> Unit = {
    Text("Заметки")
  }

  internal val dateLabel: @Composable () -> Unit = {
    Text("Дата")
  }

  internal val timeLabel: @Composable () -> Unit = {
    Text("Время")
  }

  internal val scheduleButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Запланировать")
  }

  internal val toInboxButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Во входящие")
  }

  internal val moveTaskButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Переместить")
  }

  internal val saveButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Сохранить")
  }

  internal val dayViewLabel: @Composable () -> Unit = {
    Text("День")
  }

  internal val agendaViewLabel: @Composable () -> Unit = {
    Text("Расписание")
  }

  internal val monthViewLabel: @Composable () -> Unit = {
    Text("Месяц")
  }

  /**
   * The ArrowBackFilled alias is the non-mirrored arrow, so it points left even in right-to-left
   * layouts, unlike backIcon.
   */
  internal val previousIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ArrowBackFilled, contentDescription = "Назад")
  }

  internal val nextIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ArrowForward, contentDescription = "Вперёд")
  }

  internal val todayButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Сегодня")
  }

  internal val remindersLabel: @Composable RowScope.() -> Unit = {
    Text("Напоминания")
  }

  internal val eventTasksButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Задачи до события")
  }

  internal val captureFieldLabel: @Composable () -> Unit = {
    Text("Что нужно сделать?")
  }

  internal val addButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Добавить")
  }

  internal val reminderDefaultsButtonLabel: @Composable RowScope.() -> Unit = {
    Text("По умолчанию и по сферам")
  }

  internal val enableNotificationsButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Включить уведомления")
  }

  internal val phoneNotificationSettingsButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Настройки уведомлений телефона")
  }

  internal val exactAlarmsButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Разрешить точное время")
  }

  /**
   * Inside RowScope the three children line up horizontally: icon, a 6 dp gap, then the text. The
   * icon has no description because the text already names the action.
   */
  internal val retrySyncButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Refresh, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("Повторить")
  }

  /**
   * Same icon, 6 dp gap and text layout as retrySyncButtonContent, with a close icon.
   */
  internal val disconnectButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Close, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("Отключить")
  }

  /**
   * The three theme labels take no receiver, so they fit plain text slots rather than button
   * content.
   */
  internal val systemThemeLabel: @Composable () -> Unit = {
    Text("Системная")
  }

  internal val lightThemeLabel: @Composable () -> Unit = {
    Text("Светлая")
  }

  internal val darkThemeLabel: @Composable () -> Unit = {
    Text("Тёмная")
  }

  /**
   * Third separate cancel lambda, paired with disconnectTitle for the account-disconnect
   * confirmation.
   */
  internal val disconnectCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена")
  }

  internal val disconnectTitle: @Composable () -> Unit = {
    Text("Отключить аккаунт?")
  }
}
