/*
 * Drives the four Glance widgets end to end. place binds an id on the shadow AppWidgetManager,
 * sends the receiver its update broadcast and waits until the applied views show text. The tests
 * then read the view tree back (texts, day cells, background colours, the day widget's hour
 * bitmaps), click views by content description or text, and check the intents of started
 * activities. Every wait goes through await, which moves the main looper on.
 */
package com.ellator.mobile.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.ellator.mobile.data.StubSession
import com.ellator.mobile.model.Board
import com.ellator.mobile.model.BoardColumn
import com.ellator.mobile.model.CalendarProjection
import com.ellator.mobile.model.Card
import com.ellator.mobile.model.EventSeries
import com.ellator.mobile.model.LifeState
import com.ellator.mobile.model.Placement
import com.ellator.mobile.model.Scope
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The four widgets placed on a Robolectric home screen (ShadowAppWidgetManager), started by their
 * receivers' broadcasts and callbacks, with the repository connected to the stub server.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val manager = AppWidgetManager.getInstance(context)
    /**
     * Taken in the calendar zone the widgets use, so series dated relative to it land on the
     * expected days.
     */
    private val today = LocalDate.now(CalendarProjection.zone)
    /**
     * 45 open inbox cards, more than the 40 the inbox widget lists, plus a done card and a board
     * card the inbox must leave out; series today (timed with the green sphere, and all-day),
     * tomorrow, 14 days on and yesterday.
     */
    private val session = StubSession(
        LifeState(
            boards = listOf(Board("b", "Дом", listOf(BoardColumn("c", "Сейчас")))),
            cards = (1..45).map { Card("t$it", "Дело $it") } + Card("d", "Сделано", done = true) +
                Card("bc", "На доске", placement = Placement.board, boardId = "b", columnId = "c"),
            tags = listOf(Scope("w", "Работа", "#22aa44")),
            calendarSeries = listOf(
                EventSeries("e1", "Встреча", startDate = "$today", startTime = "10:00", durationMinutes = 90, tags = listOf("w")),
                EventSeries("e2", "Отпуск", startDate = "$today", allDay = true),
                EventSeries("e3", "Завтрак", startDate = "${today.plusDays(1)}", startTime = "08:00"),
                EventSeries("e4", "Далеко", startDate = "${today.plusDays(14)}"),
                EventSeries("e5", "Вчера", startDate = "${today.minusDays(1)}"),
            ),
        ),
    )

    @After
    fun tearDown() = session.close()

    @Test
    fun agendaListsTheNextFourteenDaysInOrder() {
        session.connect()
        val id = place(AgendaWidgetReceiver::class.java)
        // Only series titles are compared: the all-day Отпуск before the 10:00 Встреча, then
        // tomorrow's Завтрак; Далеко at 14 days on and yesterday's Вчера are left out.
        assertEquals(listOf("Отпуск", "Встреча", "Завтрак"), texts(view(id)).filter { it in session.account.state.calendarSeries.map { s -> s.title } })
    }

    @Test
    fun dayDrawsTheTimelinePagesResizesAndFollowsTheClockWorker() {
        // A sphere colour with alpha: the text contrast is worked out on the colour as shown.
        session.account.state = session.account.state.let {
            // Changed before connect, so the first sync already brings the extra sphere and its
            // 14:00 event.
            it.copy(tags = it.tags + Scope("g", "Гости", "#802244aa"), calendarSeries = it.calendarSeries + EventSeries("e6", "Гости", startDate = "$today", startTime = "14:00", tags = listOf("g")))
        }
        session.connect()
        val id = place(DayWidgetReceiver::class.java)
        assertTrue(dayTitle(today) in texts(view(id)) && "Отпуск" in texts(view(id)))
        val green = Color.parseColor("#22aa44")
        val nowLine = Color.rgb(226, 72, 72)
        // Встреча runs from 10:00 to 11:30 in green, so slices 10 and 11 hold green and slice 9
        // does not; on today some slice holds the red now line.
        slices(id).let { assertTrue(it[10].has(green) && it[11].has(green) && !it[9].has(green) && it.any { s -> s.has(nowLine) }) }

        click(view(id), "Вперёд")
        await("next day") { dayTitle(today.plusDays(1)) in texts(view(id)) }
        // Tomorrow has no all-day event, no green event (Завтрак has no sphere) and no now line.
        assertFalse("Отпуск" in texts(view(id)) || slices(id).any { it.has(green) || it.has(nowLine) })

        // The options go from 280 to 400 dp and are announced by the OPTIONS_CHANGED broadcast;
        // the first slice's bitmap must then come out wider.
        val width = slices(id)[0].width
        manager.updateAppWidgetOptions(id, options(400))
        broadcast(DayWidgetReceiver::class.java, AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED, id, options(400))
        await("resized") { slices(id)[0].width > width }

        theme("light")
        // The clock worker runs directly, and the light background it leaves shows its redraw
        // reads the theme written just before.
        runBlocking { TestListenableWorkerBuilder<DayWidgetClockWorker>(context).build().doWork() }
        await("clock worker") { background(view(id)) == LIGHT }
    }

    @Test
    fun inboxListsFortyOpenCardsTicksAddsFiltersAndOffersTheApp() {
        session.connect()
        val id = place(InboxWidgetReceiver::class.java)
        // Only the first 40 open cards show, in order; Дело 41 to 45, the done card and the board
        // card are absent.
        assertEquals((1..40).map { "Дело $it" }, texts(view(id)).filter { it.startsWith("Дело") || it == "Сделано" || it == "На доске" })

        tick(id, "t1")
        // Passes once the server has t1 done and the list has moved up by one: Дело 41 in, Дело 1
        // out.
        await("synced and redrawn") {
            session.server.state(StubSession.LOGIN).cards.first { it.id == "t1" }.done && "Дело 41" in texts(view(id)) && "Дело 1" !in texts(view(id))
        }
        click(view(id), "Добавить")
        assertEquals(listOf("ui.QuickCaptureActivity", null), started().let { listOf(it.component?.shortClassName?.removePrefix("."), it.getStringExtra("captureBoardId")) })

        // Clicking the Входящие title switches to the board Дом, which shows its card and no inbox
        // cards; clicking Дом narrows it to the column.
        clickText(view(id), "Входящие")
        await("board") { "Дом" in texts(view(id)) && "На доске" in texts(view(id)) && "Дело 2" !in texts(view(id)) }
        clickText(view(id), "Дом")
        await("column") { "Дом · Сейчас" in texts(view(id)) }
        click(view(id), "Добавить")
        started().let { assertEquals(listOf("b", "c"), listOf(it.getStringExtra("captureBoardId"), it.getStringExtra("captureColumnId"))) }

        tick(id, "bc")
        // Ticking the only board card empties the column; clicking the empty text opens
        // MainActivity on inbox with the board id still passed.
        await("empty") { "Пусто. Открыть приложение" in texts(view(id)) }
        clickText(view(id), "Пусто. Открыть приложение")
        started().let { assertEquals(listOf("ui.MainActivity", "inbox", "b"), listOf(it.component?.shortClassName?.removePrefix("."), it.getStringExtra("screen"), it.getStringExtra("captureBoardId"))) }
    }

    @Test
    fun monthShowsSixWeeksWithItemsPagesAndReturnsToToday() {
        session.connect()
        val id = place(MonthWidgetReceiver::class.java)
        val month = YearMonth.from(today)
        val first = MonthGridModel.firstCell(month)
        // Day numbers are the texts of one or two digits; all 42 must match the grid's days from
        // firstCell on, in order.
        val numbers = texts(view(id)).filter { it.all(Char::isDigit) && it.length <= 2 }
        assertEquals((0L until 42L).map { "${first.plusDays(it).dayOfMonth}" }, numbers)
        assertTrue(cells(view(id)).contains(listOf("${today.dayOfMonth}", "Отпуск", "Встреча")))

        // Forward, back, back, then Сегодня: each step is checked by the month title, and Сегодня
        // returns from the previous month to this one.
        click(view(id), "Вперёд")
        await("next month") { monthTitle(month.plusMonths(1)) in texts(view(id)) }
        click(view(id), "Назад")
        await("this month") { monthTitle(month) in texts(view(id)) }
        click(view(id), "Назад")
        await("previous month") { monthTitle(month.minusMonths(1)) in texts(view(id)) }
        click(view(id), "Сегодня")
        await("today") { monthTitle(month) in texts(view(id)) }
    }

    @Test
    @Config(qualifiers = "night-xhdpi")
    fun everyWidgetFollowsTheThemeAndWidgetUpdatesRedrawsThemAll() {
        // The night qualifier puts the phone in night mode, so with no theme written yet every
        // widget starts dark.
        session.connect()
        val names = listOf("agenda", "day", "inbox", "month")
        val ids = listOf(AgendaWidgetReceiver::class.java, DayWidgetReceiver::class.java, InboxWidgetReceiver::class.java, MonthWidgetReceiver::class.java)
            .map { receiver -> place(receiver) }
        assertTrue(ids.all { background(view(it)) == DARK })
        theme("light")
        runBlocking { WidgetUpdates.update(context) }
        await("light") { ids.all { background(view(it)) == LIGHT } }

        // Screenshots for the docs: each widget's views drawn at 280 x 360 dp.
        names.forEachIndexed { i, name ->
            val view = view(ids[i])
            val density = context.resources.displayMetrics.density
            // At xhdpi this is 560 x 720 px, measured and laid out exactly, whatever size the
            // widget was placed at.
            view.measure(View.MeasureSpec.makeMeasureSpec((280 * density).toInt(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((360 * density).toInt(), View.MeasureSpec.EXACTLY))
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // A pixel two in from the bottom-left corner must be the light background.
            assertEquals(LIGHT, bitmap.getPixel(2, bitmap.height - 2))
            File("target/screenshots/widget-$name.png").apply { parentFile!!.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }

        // "system" follows the phone, which is in night mode here.
        theme("system")
        runBlocking { WidgetUpdates.update(context) }
        await("system") { ids.all { background(view(it)) == DARK } }
    }

    /** Places a 280 x 360 dp widget and sends its receiver the update broadcast, then waits for the views. */
    private fun place(receiver: Class<*>): Int {
        // Glance keeps its sessions per widget id for the whole process, so no id is used twice.
        val id = ++lastId
        // Each update applies its views anew, as a launcher does; reapplied lists keep their rows.
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true)
        // Binds the id to a provider info naming the receiver, so getViewFor(id) returns what that
        // receiver applies.
        shadowOf(manager).addBoundWidget(id, AppWidgetProviderInfo().apply { provider = ComponentName(context, receiver) })
        manager.updateAppWidgetOptions(id, options(280))
        broadcast(receiver, AppWidgetManager.ACTION_APPWIDGET_UPDATE, id)
        // A bound widget has no view until its first update is applied; the text check waits for
        // content too.
        await("widget $id") { shadowOf(manager).getViewFor(id) != null && texts(view(id)).isNotEmpty() }
        return id
    }

    /**
     * Equal minimum and maximum pin the width to the given dp and the height to 360 dp.
     */
    private fun options(width: Int) = Bundle().apply {
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 360)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 360)
    }

    // Robolectric hands a broadcast to every receiver whose filter takes its action; the data URI,
    // which no filter takes, leaves it to the named receiver.
    private fun broadcast(receiver: Class<*>, action: String, id: Int, options: Bundle? = null) = context.sendBroadcast(
        Intent(action, Uri.parse("widget:$id")).setComponent(ComponentName(context, receiver))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            .apply { options?.let { putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, it) } },
    )

    /** The done button's callback; the sync it schedules gets its network at once. */
    private fun tick(id: Int, cardId: String) {
        // Calls the done action directly, with the Glance id mapped from the app widget id and the
        // card id as its parameter.
        runBlocking { CompleteCardAction().onAction(context, GlanceAppWidgetManager(context).getGlanceIdBy(id), actionParametersOf(WidgetActionKeys.CARD_ID to cardId)) }
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        // Done when every run of the unique work life-os-sync has finished; unfinished ones get
        // their constraints met first, inside runCatching, so a throwing call is tried again next
        // round. An empty list also counts as done.
        await("sync of $cardId") {
            WorkManager.getInstance(context).getWorkInfosForUniqueWork("life-os-sync").get()
                .onEach { if (!it.state.isFinished) runCatching { driver.setAllConstraintsMet(it.id) } }.all { it.state.isFinished }
        }
    }

    /**
     * commit writes synchronously, so the preference is stored before the next redraw reads it.
     */
    private fun theme(mode: String) =
        context.getSharedPreferences("ui_preferences", Context.MODE_PRIVATE).edit().putString("theme_mode", mode).commit()

    // Glance works on the main looper and on its own timers, so the clock moves on while waiting.
    private fun await(what: String, condition: () -> Boolean) {
        // Up to 60 s of wall time; each round moves the main looper 100 ms of shadow time on, and
        // a condition that throws (a view not yet there) counts as false.
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (runCatching(condition).getOrDefault(false)) return
            Thread.sleep(20)
        }
        fail("timed out: $what")
    }

    private fun view(id: Int): View = shadowOf(manager).getViewFor(id)

    /**
     * Takes the next started intent off the shadow application's queue, so each call sees a later
     * start.
     */
    private fun started(): Intent = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity

    /** Every text shown, rows of lists included. */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ListView -> (0 until view.adapter.count).flatMap { texts(view.adapter.getView(it, null, view)) }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The texts of each group that holds only texts: the month's day cells. */
    private fun cells(view: View): List<List<String>> = when {
        view !is ViewGroup -> emptyList()
        // A non-empty group of TextViews only is one cell, such as today's number with Отпуск and
        // Встреча; rows behind a list adapter are not searched.
        view.childCount > 0 && (0 until view.childCount).all { view.getChildAt(it) is TextView } -> listOf(texts(view))
        else -> (0 until view.childCount).flatMap { cells(view.getChildAt(it)) }
    }

    /**
     * Depth-first, parent before children, returning the first match or null.
     */
    private fun find(view: View, match: (View) -> Boolean): View? = if (match(view)) view else
        (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), match) } }

    private fun clickOn(target: View) {
        var view = target
        // The matched view may carry no listener itself, so the click goes to the nearest ancestor
        // that has one.
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
    }

    private fun click(root: View, description: String) = clickOn(find(root) { it.contentDescription == description }!!)

    private fun clickText(root: View, text: String) = clickOn(find(root) { it is TextView && it.text.toString() == text }!!)

    /**
     * The first ColorDrawable in search order is the outermost coloured view, taken as the
     * widget's background.
     */
    private fun background(view: View): Int = (find(view) { it.background is ColorDrawable }!!.background as ColorDrawable).color

    /** The day widget's hour slices, as drawn by DayWidgetRaster. */
    private fun slices(id: Int): List<Bitmap> {
        val list = find(view(id)) { it is ListView } as ListView
        // Each of the 24 rows, one per hour, is built afresh from the adapter and its ImageView's
        // bitmap taken.
        return (0 until 24).map { ((find(list.adapter.getView(it, null, list)) { v -> v is ImageView } as ImageView).drawable as BitmapDrawable).bitmap }
    }

    /**
     * Every second column but every row; only exact ARGB matches count.
     */
    private fun Bitmap.has(color: Int) = (0 until width step 2).any { x -> (0 until height).any { y -> getPixel(x, y) == color } }

    /**
     * Short weekday, day and short month in the Russian locale, first letter capitalised.
     */
    private fun dayTitle(date: LocalDate) =
        date.format(DateTimeFormatter.ofPattern("EE, d MMM", RU_LOCALE)).replaceFirstChar { it.titlecase(RU_LOCALE) }

    private fun monthTitle(month: YearMonth) =
        month.month.getDisplayName(java.time.format.TextStyle.FULL_STANDALONE, RU_LOCALE).replaceFirstChar { it.titlecase(RU_LOCALE) } + " " + month.year

    private companion object {
        /**
         * Raised by place before use, so the first widget gets id 1.
         */
        var lastId = 0
        /**
         * Expected dark and light backgrounds as opaque ARGB ints, compared exactly.
         */
        val DARK = 0xFF1B1D24.toInt()
        val LIGHT = 0xFFF5F2FA.toInt()
    }
}
