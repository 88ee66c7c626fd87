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
   * The auto-mirrored arrow flips in right-to-left layouts.
   */
  internal val `lambda$1466127240`: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
  }

  /**
   * The RowScope receiver fits slots that lay out their content in a Row, such as button content.
   * The plain () -> Unit values fit slots without that receiver, so the two kinds are not
   * interchangeable.
   */
  internal val `lambda$1077881760`: @Composable RowScope.() -> Unit = {
    Text("Напомнить")
  }

  internal val `lambda$_913135991`: @Composable RowScope.() -> Unit = {
    Text("Задачи до")
  }

  /**
   * With a null description, screen readers skip this icon, so whatever control holds it has to
   * provide its own label.
   */
  internal val `lambda$1497514504`: @Composable () -> Unit = {
    Icon(Icons.Default.Sync, contentDescription = null)
  }

  internal val `lambda$_266245249`: @Composable () -> Unit = {
    Icon(Icons.Default.Edit, contentDescription = "Изменить")
  }

  internal val `lambda$2146232469`: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.List, contentDescription = "Входящие")
  }

  internal val `lambda$445496370`: @Composable () -> Unit = {
    Text("Входящие")
  }

  internal val `lambda$_886233140`: @Composable () -> Unit = {
    Icon(Icons.Default.ViewKanban, contentDescription = "Доска")
  }

  internal val `lambda$1088915497`: @Composable () -> Unit = {
    Text("Доска")
  }

  internal val `lambda$_716981555`: @Composable () -> Unit = {
    Icon(Icons.Default.CalendarMonth, contentDescription = "Календарь")
  }

  internal val `lambda$1258167082`: @Composable () -> Unit = {
    Text("Календарь")
  }

  /**
   * Uses the same List icon as the inbox entry, so only the description tells the two apart for
   * accessibility.
   */
  internal val `lambda$_547729970`: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.List, contentDescription = "Списки")
  }

  internal val `lambda$1427418667`: @Composable () -> Unit = {
    Text("Списки")
  }

  internal val `lambda$_378478385`: @Composable () -> Unit = {
    Icon(Icons.Default.Settings, contentDescription = "Настройки")
  }

  internal val `lambda$1596670252`: @Composable () -> Unit = {
    Text("Настройки")
  }

  internal val `lambda$1429745124`: @Composable () -> Unit = {
    Icon(Icons.Default.Add, contentDescription = "Добавить")
  }

  /**
   * Renders nothing, so a slot that needs a composable can be filled while showing no content.
   */
  internal val `lambda$_553112613`: @Composable () -> Unit = {
  }

  /**
   * "Отмена" is held in three separate values, so changing one label leaves the other two as they
   * are.
   */
  internal val `lambda$316366490`: @Composable RowScope.() -> Unit = {
    Text("Отмена")
  }

  internal val `lambda$202911455`: @Composable () -> Unit = {
    Text("Для какого события?")
  }

  internal val `lambda$1393023187`: @Composable RowScope.() -> Unit = {
    Text("Только это событие")
  }

  internal val `lambda$_429166518`: @Composable RowScope.() -> Unit = {
    Text("Вся серия")
  }

  /**
   * Renders nothing, like the other empty value above.
   */
  internal val `lambda$_1197600072`: @Composable () -> Unit = {
  }

  internal val `lambda$_328120969`: @Composable RowScope.() -> Unit = {
    Text("Отмена")
  }

  internal val `lambda$_441576004`: @Composable () -> Unit = {
    Text("Изменить")
  }

  internal val `lambda$748535728`: @Composable RowScope.() -> Unit = {
    Text("Только это событие")
  }

  /**
   * "Всю серию" is a different grammatical case from "Вся серия" above, so the two are kept as
   * separate values and are not shared.
   */
  internal val `lambda$_1073653977`: @Composable RowScope.() -> Unit = {
    Text("Всю серию")
  }

  internal val `lambda$41348021`: @Composable () -> Unit = {
    Text("Адрес сервиса")
  }

  internal val `lambda$31991276`: @Composable () -> Unit = {
    Text("Логин")
  }

  internal val `lambda$_852744531`: @Composable () -> Unit = {
    Text("Пароль")
  }

  internal val `lambda$_2068418169`: @Composable () -> Unit = {
    Text("Токен")
  }

  internal val `lambda$188861151`: @Composable RowScope.() -> Unit = {
    Text("Войти по токену")
  }

  internal val `lambda$_793954089`: @Composable RowScope.() -> Unit = {
    Text("Все")
  }

  internal val `lambda$_1833949276`: @Composable () -> Unit = {
    Text("Название")
  }

  internal val `lambda$_43221605`: @Composable () -> Unit = {
    Text("Заметки")
  }

  internal val `lambda$_2129311325`: @Composable () -> Unit = {
    Text("Дата")
  }

  internal val `lambda$_257732966`: @Composable () -> Unit = {
    Text("Время")
  }

  internal val `lambda$1647278323`: @Composable RowScope.() -> Unit = {
    Text("Запланировать")
  }

  internal val `lambda$_883677654`: @Composable RowScope.() -> Unit = {
    Text("Во входящие")
  }

  internal val `lambda$_1727804676`: @Composable RowScope.() -> Unit = {
    Text("Переместить")
  }

  internal val `lambda$1979776104`: @Composable RowScope.() -> Unit = {
    Text("Сохранить")
  }

  internal val `lambda$1791031451`: @Composable () -> Unit = {
    Text("День")
  }

  internal val `lambda$_1530097070`: @Composable () -> Unit = {
    Text("Расписание")
  }

  internal val `lambda$_304431277`: @Composable () -> Unit = {
    Text("Месяц")
  }

  /**
   * Unlike the first back arrow, this one is not auto-mirrored, so it keeps its direction in
   * right-to-left layouts. The forward arrow below matches it.
   */
  internal val `lambda$1734988541`: @Composable () -> Unit = {
    Icon(Icons.Default.ArrowBackFilled, contentDescription = "Назад")
  }

  internal val `lambda$1477651508`: @Composable () -> Unit = {
    Icon(Icons.Default.ArrowForward, contentDescription = "Вперёд")
  }

  internal val `lambda$61552695`: @Composable RowScope.() -> Unit = {
    Text("Сегодня")
  }

  internal val `lambda$_160892734`: @Composable RowScope.() -> Unit = {
    Text("Напоминания")
  }

  internal val `lambda$_216210069`: @Composable RowScope.() -> Unit = {
    Text("Задачи до события")
  }

  internal val `lambda$1001813644`: @Composable () -> Unit = {
    Text("Что нужно сделать?")
  }

  internal val `lambda$_399449630`: @Composable RowScope.() -> Unit = {
    Text("Добавить")
  }

  internal val `lambda$_740251593`: @Composable RowScope.() -> Unit = {
    Text("По умолчанию и по сферам")
  }

  internal val `lambda$1666863890`: @Composable RowScope.() -> Unit = {
    Text("Включить уведомления")
  }

  internal val `lambda$136292866`: @Composable RowScope.() -> Unit = {
    Text("Настройки уведомлений телефона")
  }

  internal val `lambda$_276946679`: @Composable RowScope.() -> Unit = {
    Text("Разрешить точное время")
  }

  /**
   * The icon has no content description because the "Повторить" text beside it already names the
   * action for screen readers. The 6 dp spacer keeps the icon and text apart inside the row.
   */
  internal val `lambda$_633268526`: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Refresh, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("Повторить")
  }

  /**
   * Same layout as the retry content: a close icon with no description, a 6 dp gap, then the
   * "Отключить" label that screen readers announce.
   */
  internal val `lambda$2112963977`: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Close, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("Отключить")
  }

  internal val `lambda$_797198380`: @Composable () -> Unit = {
    Text("Системная")
  }

  internal val `lambda$_1148011957`: @Composable () -> Unit = {
    Text("Светлая")
  }

  internal val `lambda$_601619316`: @Composable () -> Unit = {
    Text("Тёмная")
  }

  internal val `lambda$_1434243133`: @Composable RowScope.() -> Unit = {
    Text("Отмена")
  }

  internal val `lambda$1662830174`: @Composable () -> Unit = {
    Text("Отключить аккаунт?")
  }
}
