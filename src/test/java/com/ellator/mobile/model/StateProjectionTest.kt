/*
 * Unit tests for StateProjection.apply, which folds one Mutation into a LifeState, and for
 * BoardTargets.validate. They cover cards, boards and columns, birthday gift rules, per-occurrence
 * overrides, reminder settings, event task rules and reviews with nested prompts. on() gives each
 * mutation the next counter id and a fixed time unless one is passed, so the ids created by the
 * nth mutation are "m_n_k", with k counting up within that mutation. fails() expects an
 * IllegalArgumentException carrying exactly the given message. Some actions are built as raw JSON
 * to test patches and arguments that the Actions helpers do not expose.
 */
package com.ellator.mobile.model

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class StateProjectionTest {
    private var next = 0
    private fun LifeState.on(action: JsonObject, at: String = "2024-03-01T10:00:00Z") = StateProjection.apply(this, Mutation("${++next}", at, action))
    private fun fails(message: String, block: () -> Unit) = assertEquals(message, assertThrows(IllegalArgumentException::class.java, block).message)

    /**
     * The child board belongs to card p, which sits in main/c1, so renames pass between the two.
     * Auto-archiving makes complete archive a card too.
     */
    private val boards = LifeState(
        boards = listOf(
            Board("main", "Main", listOf(BoardColumn("c1", "One"), BoardColumn("c2", "Two"))),
            Board("child", "Child", listOf(BoardColumn("k1", "K")), parentCardId = "p"),
        ),
        cards = listOf(Card("p", "Project", placement = Placement.board, boardId = "main", columnId = "c1", childBoardId = "child")),
        settings = LifeSettings(autoArchiveCompleted = true),
    )

    @Test
    fun cards() {
        // A capture goes to the first column of the first board and is put at the front of the
        // card list, with createdAt taken from the mutation time.
        var s = boards.on(Actions.capture("Buy"))
        val id = "m_1_0"
        assertEquals(Card(id, "Buy", boardId = "main", columnId = "c1", createdAt = "2024-03-01T10:00:00Z"), s.cards.first())
        s = s.on(Actions.create("Sub", "child", "k1"))
        assertEquals(listOf("child", "k1", "board"), s.cards.first().let { listOf(it.boardId, it.columnId, it.placement.name) })
        val start = Instant.parse("2024-03-02T06:00:00Z")
        // Scheduling switches placement to calendar and stores start and end as ISO instants.
        s = s.on(Actions.schedule(id, start, start.plusSeconds(3600)))
        assertEquals(Triple(Placement.calendar, "2024-03-02T06:00:00Z", "2024-03-02T07:00:00Z"), s.cards.first { it.id == id }.let { Triple(it.placement, it.start, it.end) })
        // Moving back onto a board clears the scheduled start.
        s = s.on(Actions.move(id, "main", "c2"))
        assertEquals(Triple(Placement.board, "c2", null), s.cards.first { it.id == id }.let { Triple(it.placement, it.columnId, it.start) })
        assertEquals(Placement.inbox, s.on(Actions.inbox(id)).cards.first { it.id == id }.placement)
        // Renaming the project card renames its child board.
        s = s.on(Actions.update("p", "Renamed", "n"))
        assertEquals("Renamed", s.boards.first { it.id == "child" }.title)
        // With autoArchiveCompleted, completing sets both done and archived, and complete(false)
        // clears both.
        s = s.on(Actions.complete("p"))
        assertTrue(s.cards.first { it.id == "p" }.let { it.done && it.archived })
        assertFalse(s.on(Actions.complete("p", false)).cards.first { it.id == "p" }.let { it.done || it.archived })
        fails("inbox requires id") { s.on(Actions.inbox("")) }
    }

    @Test
    fun boardsAndColumns() {
        // As mutation 1, the new board's four default columns take the indices 1 to 4.
        var s = boards.on(Actions.boardCreate("New"))
        assertEquals(listOf("m_1_1", "m_1_2", "m_1_3", "m_1_4"), s.boards.last().columns.map { it.id })
        s = s.on(Actions.boardRename("child", "Kids"))
        assertEquals("Kids", s.cards.first { it.id == "p" }.title)
        // columnAdd is mutation 3, so the new column's id is m_3_0.
        s = s.on(Actions.columnAdd("main", "Three")).on(Actions.columnRename("main", "c1", "First"))
        assertEquals(listOf("First", "Two", "Three"), s.boards[0].columns.map { it.title })
        // Colours are stored in lower case, a null colour removes the stored one, and a non-hex
        // value is refused.
        s = s.on(Actions.columnColor("main", "c1", "#A1B2C3"))
        assertEquals("#a1b2c3", s.boards[0].columns[0].color)
        assertNull(s.on(Actions.columnColor("main", "c1", null)).boards[0].columns[0].color)
        fails("Некорректный цвет колонки") { s.on(Actions.columnColor("main", "c1", "red")) }
        // A null target moves the column to the end; a column id as target puts it before that
        // column.
        s = s.on(Actions.columnMove("main", "c1", null))
        assertEquals(listOf("c2", "m_3_0", "c1"), s.boards[0].columns.map { it.id })
        s = s.on(Actions.columnMove("main", "c1", "c2"))
        assertEquals(listOf("c1", "c2", "m_3_0"), s.boards[0].columns.map { it.id })
        // The target column must be on the same board.
        fails("Колонка назначения не найдена") { s.on(Actions.columnMove("main", "c1", "k1")) }
        // At 20 columns, apply leaves a columnAdd without effect and throws nothing, while
        // BoardTargets.validate refuses the same action below.
        val full = LifeState(boards = listOf(Board("b", columns = List(20) { BoardColumn("x$it") })))
        assertEquals(20, full.on(Actions.columnAdd("b", "21st")).boards[0].columns.size)
    }

    /**
     * A one-hour event on 5 March 2024, 10:00 to 11:00.
     */
    private fun draft(title: String, birthday: Birthday? = null, repeat: EventRepeat = EventRepeat()) = LocalDate.of(2024, 3, 5).let {
        EventDraft(it, LocalTime.of(10, 0), it, LocalTime.of(11, 0), title, repeat = repeat, birthday = birthday)
    }

    @Test
    fun eventsBirthdayGiftAndOverride() {
        // A birthday gets one gift task rule under "series:<id>", 10080 minutes (seven days)
        // ahead, whose title names the person.
        var s = LifeState().on(Actions.eventCreate(draft("День рождения Ани", Birthday("Аня"))))
        val key = "series:m_1_0"
        assertEquals(listOf(EventTaskRule("birthday-gift", "Купить подарок для «Аня»", minutesBefore = 10080, createdAt = "2024-03-01T10:00:00Z")), s.eventTaskRules[key])
        // Only the untouched gift rule follows a renamed birthday.
        val original = draft("День рождения Ани", Birthday("Аня"))
        // eventUpdate takes the new and the original draft. A changed birthday name renames the
        // gift rule while that rule is untouched.
        assertEquals("Купить подарок для «Анна»", s.on(Actions.eventUpdate("m_1_0", draft("x", Birthday("Анна")), original)).eventTaskRules[key]!![0].title)
        // Once the rule's notes are edited, a later rename leaves its title as it was.
        val edited = s.eventTaskRules[key]!!.map { it.copy(notes = "книгу") }
        s = s.on(Actions.eventTasksSet(ReminderTarget("series", "m_1_0"), edited))
        assertEquals("Купить подарок для «Аня»", s.on(Actions.eventUpdate("m_1_0", draft("x", Birthday("Анна")), original)).eventTaskRules[key]!![0].title)
        // A plain event that becomes a birthday gets the gift rule.
        s = s.on(Actions.eventCreate(draft("Plain")))
        val plain = s.calendarSeries.last().id
        assertNull(s.eventTaskRules["series:$plain"])
        // Turning a plain event into a birthday adds the gift rule it lacked.
        s = s.on(Actions.eventUpdate(plain, draft("Plain", Birthday("Петя")), draft("Plain")))
        assertEquals(listOf("birthday-gift"), s.eventTaskRules["series:$plain"]!!.map { it.id })

        // Overrides merge per occurrence; cancelling and then any other patch restores it.
        val repeat = EventRepeat(RepeatFrequency.daily)
        // Moving the start and end by the same hour keeps the length, so only the start time is
        // stored in the exception.
        val moved = draft("Plain", repeat = repeat).copy(startTime = LocalTime.of(15, 0), endTime = LocalTime.of(16, 0))
        s = s.on(Actions.eventOverride(plain, "2024-03-06", moved, draft("Plain", repeat = repeat)))
        assertEquals(EventException(startTime = "15:00"), s.calendarSeries[1].exceptions["2024-03-06"])
        // A cancel patch merges with the stored start time; a later patch without cancelled clears
        // the cancellation and keeps the rest.
        s = s.on(override(plain) { put("cancelled", true) })
        assertEquals(EventException(startTime = "15:00", cancelled = true), s.calendarSeries[1].exceptions["2024-03-06"])
        s = s.on(override(plain) { put("title", "Other") })
        assertEquals(EventException(title = "Other", startTime = "15:00"), s.calendarSeries[1].exceptions["2024-03-06"])
    }

    /**
     * Builds a raw event.override action for the 2024-03-06 occurrence, with the given patch
     * object.
     */
    private fun override(id: String, patch: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) = buildJsonObject {
        put("type", "event.override"); put("id", id); put("occurrenceDate", "2024-03-06"); putJsonObject("patch", patch)
    }

    @Test
    fun remindersAndTaskRules() {
        // Override keys take the form "kind:id:date", as asserted below; a null list removes the
        // entry.
        val target = ReminderTarget("occurrence", "e", "2024-03-06")
        var s = LifeState().on(Actions.reminderSet(target, listOf(30, 5)))
        assertEquals(mapOf("occurrence:e:2024-03-06" to listOf(30, 5)), s.reminderSettings.overrides)
        assertEquals(emptyMap<String, List<Int>>(), s.on(Actions.reminderSet(target, null)).reminderSettings.overrides)
        // A null tag sets the global defaults and a tag sets that tag's list. Null removes a tag's
        // list, but the global list cannot be removed.
        s = s.on(Actions.reminderDefaults(null, listOf(15))).on(Actions.reminderDefaults("work", listOf(60)))
        assertEquals(ReminderSettings(listOf(15), mapOf("work" to listOf(60)), mapOf("occurrence:e:2024-03-06" to listOf(30, 5))), s.reminderSettings)
        assertEquals(emptyMap<String, List<Int>>(), s.on(Actions.reminderDefaults("work", null)).reminderSettings.byTag)
        fails("Глобальные напоминания нельзя удалить") { s.on(Actions.reminderDefaults(null, null)) }

        // A rule keeps its creation time while its lead time stays; the list replaces the old one.
        val series = ReminderTarget("series", "e")
        // The second argument is the mutation time. Rule a keeps t1 because its lead time is still
        // 60 although its title changed, while b is new and gets t2.
        s = s.on(Actions.eventTasksSet(series, listOf(EventTaskRule("a", "A", minutesBefore = 60))), "t1")
        s = s.on(Actions.eventTasksSet(series, listOf(EventTaskRule("a", "A2", minutesBefore = 60), EventTaskRule("b", "B", minutesBefore = 60))), "t2")
        assertEquals(listOf("t1", "t2"), s.eventTaskRules["series:e"]!!.map { it.createdAt })
        // Changing a's lead to 30 gives it a new createdAt, and b disappears because the new list
        // replaces the old one.
        s = s.on(Actions.eventTasksSet(series, listOf(EventTaskRule("a", "A", minutesBefore = 30))), "t3")
        assertEquals(listOf("a" to "t3"), s.eventTaskRules["series:e"]!!.map { it.id to it.createdAt })
    }

    @Test
    fun reviews() {
        var s = LifeState().on(Actions.reviewCreate("Неделя"), "2024-03-01T22:30:00Z")
        assertEquals("2024-03-02", s.reviews[0].dueDate)
        // The review is m_1_0; A is m_2_0, and A1 (m_3_0) and A2 (m_4_0) are both children of A.
        s = s.on(Actions.reviewPrompt("A", "m_1_0", null)).on(Actions.reviewPrompt("A1", "m_1_0", "m_2_0")).on(Actions.reviewPrompt("A2", "m_1_0", "m_2_0"))
        // A review cannot be finished while any prompt is open.
        fails("Сначала завершите все пункты") { s.on(finish()) }
        s = s.on(Actions.reviewPromptDone("m_3_0", "m_1_0"))
        assertEquals(listOf(false, true, false), s.reviews[0].prompts.map { it.done })
        // Marking A2 done, the last open child of A, marks A done too; un-marking A then clears
        // both children.
        s = s.on(Actions.reviewPromptDone("m_4_0", "m_1_0"))
        assertEquals(listOf(true, true, true), s.reviews[0].prompts.map { it.done })
        assertEquals(listOf(false, false, false), s.on(Actions.reviewPromptDone("m_2_0", false, "m_1_0")).reviews[0].prompts.map { it.done })
        // A prompt cannot be moved under its own child.
        fails("Нельзя вложить список в самого себя") { s.on(Actions.reviewPromptMove("m_2_0", "m_3_0", null, "m_1_0")) }
        // Moving A2 before A1 keeps the parent's children in the new order.
        assertEquals(listOf("A", "A2", "A1"), s.on(Actions.reviewPromptMove("m_4_0", "m_2_0", "m_3_0", "m_1_0")).reviews[0].prompts.map { it.title })
        assertEquals(listOf("A", "A2"), s.on(Actions.reviewPromptDelete("m_3_0", "m_1_0")).reviews[0].prompts.map { it.title })

        // Finishing with a 10-day interval on 5 March sets the due date to 15 March, records the
        // notes, stores the interval and reopens every prompt.
        s = s.on(finish(), "2024-03-05T12:00:00Z")
        val review = s.reviews[0]
        assertEquals(listOf("2024-03-15", "done", 10), listOf(review.dueDate, review.history[0].notes, review.intervalDays))
        assertTrue(review.prompts.none { it.done })
        // A is marked done again first, so the finish reaches the interval check and is refused
        // for 0 days.
        fails("Интервал: от 1 до 365 дней") { s.on(Actions.reviewPromptDone("m_2_0", "m_1_0")).on(finish(0)) }

        // 32 levels are allowed, the 33rd is refused.
        val chain = LifeState(reviews = listOf(Review("r", prompts = List(33) { Step("s$it", parentId = if (it == 0) null else "s${it - 1}") })))
        assertEquals(34, chain.on(Actions.reviewPrompt("ok", "r", "s31")).reviews[0].prompts.size)
        fails("Вложенность списка ограничена 32 уровнями") { chain.on(Actions.reviewPrompt("deep", "r", "s32")) }
    }

    /**
     * A raw review.finish for review m_1_0 with the given interval and the notes "done".
     */
    private fun finish(days: Int = 10) = buildJsonObject { put("type", "review.finish"); put("id", "m_1_0"); put("intervalDays", days); put("notes", "done") }

    @Test
    fun boardTargetsValidate() {
        // Adds a plain card c in main/c1 next to the project card p.
        val s = boards.copy(cards = boards.cards + Card("c", "Card", boardId = "main", columnId = "c1"))
        BoardTargets.validate(s, Actions.move("c", "child", "k1"))
        fails("Доска не найдена") { BoardTargets.validate(s, Actions.boardRename("nope", "x")) }
        fails("Колонка не найдена") { BoardTargets.validate(s, Actions.create("x", "main", "k1")) }
        fails("Карточка не найдена") { BoardTargets.validate(s, Actions.move("nope", "main", "c1")) }
        // The project card cannot go onto its own child board.
        fails("Нельзя переместить проект внутрь самого себя") { BoardTargets.validate(s, Actions.move("p", "child", "k1")) }
        // Five hex digits are refused just like a colour name.
        fails("Некорректный цвет колонки") { BoardTargets.validate(s, Actions.columnColor("main", "c1", "#12345")) }
        fails("Колонка не найдена") { BoardTargets.validate(s, Actions.columnMove("main", "c1", "k1")) }
        val full = LifeState(boards = listOf(Board("b", columns = List(20) { BoardColumn("x$it") })))
        // Unlike apply, which left the 21st column out without throwing, validate refuses it with
        // a message.
        fails("Максимум 20 колонок") { BoardTargets.validate(full, Actions.columnAdd("b", "21st")) }
    }
}
