/*
 * Tests for CalendarProjection.items, which expands series and scheduled cards into items for a
 * date range, and for DayTimelineLayout and EventReminders. on() applies each action as a Mutation
 * with a counter id, so the card made by the second mutation gets "m_2_0". Local times are built
 * in CalendarProjection.zone, and the UTC strings in the assertions show that zone three hours
 * ahead in January: a task at 12:00 local prints as 09:00Z. items takes a start date that is
 * included and an end date that is not, as the single-day ranges below show.
 */
package com.ellator.mobile.model

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZonedDateTime
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test

class CalendarProjectionTest {
    /**
     * Each test runs on a fresh instance, so mutation ids start again at 1.
     */
    private var next = 0
    private fun LifeState.on(action: JsonObject) = StateProjection.apply(this, Mutation("${++next}", "2024-01-01T00:00:00Z", action))
    private fun d(text: String) = LocalDate.parse(text)
    private fun at(text: String): Instant = LocalDateTime.parse(text).atZone(CalendarProjection.zone).toInstant()

    /**
     * Every event runs 10:00 to 11:00 local on its start date; it is all-day only when it is a
     * birthday.
     */
    private fun event(start: String, repeat: EventRepeat = EventRepeat(), title: String = "E", tags: List<String> = emptyList(), birthday: Birthday? = null) =
        Actions.eventCreate(EventDraft(d(start), LocalTime.of(10, 0), d(start), LocalTime.of(11, 0), title, repeat = repeat, tags = tags, birthday = birthday, allDay = birthday != null))

    /**
     * Returns only the occurrence dates of a single event created on an empty state.
     */
    private fun dates(repeat: EventRepeat, start: String, from: String, to: String) =
        CalendarProjection.items(LifeState().on(event(start, repeat)), d(from), d(to)).map { it.occurrenceDate }

    @Test
    fun repeatKindsWithUntilAndCount() {
        // Interval 2 with count 3 gives 1, 3 and 5 January.
        assertEquals(listOf("2024-01-01", "2024-01-03", "2024-01-05"), dates(EventRepeat(RepeatFrequency.daily, 2, count = 3), "2024-01-01", "2024-01-01", "2024-02-01"))
        // Every other week on Monday and Wednesday, up to and including the until date.
        assertEquals(
            listOf("2024-01-01", "2024-01-03", "2024-01-15", "2024-01-17", "2024-01-29", "2024-01-31"),
            dates(EventRepeat(RepeatFrequency.weekly, 2, weekdays = listOf(3, 1), until = "2024-01-31"), "2024-01-01", "2024-01-01", "2024-03-01"),
        )
        // A monthly series on the 31st falls on the last day of a shorter month (29 February in
        // 2024) and returns to the 31st in March rather than staying on the 29th.
        assertEquals(listOf("2024-01-31", "2024-02-29", "2024-03-31"), dates(EventRepeat(RepeatFrequency.monthly, count = 3), "2024-01-31", "2024-01-01", "2025-01-01"))
        // The second Tuesday of each month.
        assertEquals(
            listOf("2024-01-09", "2024-02-13", "2024-03-12"),
            dates(EventRepeat(RepeatFrequency.monthly, monthlyMode = MonthlyMode.weekday, count = 3), "2024-01-09", "2024-01-01", "2025-01-01"),
        )
        // Yearly every second year from 2020 gives 2022, 2024 and 2026; only 2024-06-15 lies
        // within 2023-01-01 to 2026-01-01.
        assertEquals(listOf("2024-06-15"), dates(EventRepeat(RepeatFrequency.yearly, 2), "2020-06-15", "2023-01-01", "2026-01-01"))
        // count counts from the series start, not from the range.
        assertEquals(listOf("2024-01-03"), dates(EventRepeat(RepeatFrequency.daily, count = 3), "2024-01-01", "2024-01-03", "2024-02-01"))
    }

    @Test
    fun exceptionsScheduledCardsAndColours() {
        // Four daily occurrences, 1 to 4 January.
        val daily = EventRepeat(RepeatFrequency.daily, count = 4)
        // The tag "none" has no Scope, so the series takes work's colour #abcdef.
        var s = LifeState(tags = listOf(Scope("home", color = "#123456"), Scope("work", color = "#abcdef")))
            .on(event("2024-01-01", daily, tags = listOf("none", "work")))
        val id = s.calendarSeries[0].id
        // The 2nd moves to 15:00, the 3rd is cancelled, the 4th moves back onto the 2nd.
        s = s.copy(calendarSeries = s.calendarSeries.map {
            // Keys are the original occurrence dates. The 2nd keeps its 60 minutes and ends at
            // 16:00 local; the 4th lands on the 2nd at 10:00 to 10:30 local but keeps "2024-01-04"
            // as its occurrence date.
            it.copy(exceptions = mapOf(
                "2024-01-02" to EventException(title = "Moved", startTime = "15:00"),
                "2024-01-03" to EventException(cancelled = true),
                "2024-01-04" to EventException(startDate = "2024-01-02", durationMinutes = 30),
            ))
        })
        // The captured card is mutation 2, hence id m_2_0; the schedule is applied to the state
        // after the capture.
        s = s.on(Actions.capture("Task")).let { it.on(Actions.schedule(it.cards[0].id, at("2024-01-02T12:00"), at("2024-01-02T13:00"))) }
        val items = CalendarProjection.items(s, d("2024-01-02"), d("2024-01-03"))
        // Items are sorted by start: the moved 4th at 07:00Z, the card at 09:00Z, the moved 2nd at
        // 12:00Z. The card item has no occurrence date and takes the default colour.
        assertEquals(
            listOf(
                listOf("E", "2024-01-02T07:00:00Z", "2024-01-02T07:30:00Z", "2024-01-04", "#abcdef"),
                listOf("Task", "2024-01-02T09:00:00Z", "2024-01-02T10:00:00Z", null, CalendarItem.DEFAULT_COLOR),
                listOf("Moved", "2024-01-02T12:00:00Z", "2024-01-02T13:00:00Z", "2024-01-02", "#abcdef"),
            ),
            items.map { listOf(it.title, it.start.toString(), it.end.toString(), it.occurrenceDate, it.color) },
        )
        assertEquals(listOf(id, null, id), items.map { it.seriesId })
        // A card item's id is "card:" followed by the card id.
        assertEquals("card:m_2_0" to "m_2_0", items[1].id to items[1].cardId)
        // Both occurrences moved onto 2 January fall outside a range that ends before it, leaving
        // only the first.
        assertEquals(listOf("2024-01-01"), CalendarProjection.items(s, d("2024-01-01"), d("2024-01-02")).map { it.occurrenceDate })
        // The 3rd is cancelled and the 4th was moved to the 2nd, so nothing remains from the 3rd
        // on.
        assertEquals(emptyList<CalendarItem>(), CalendarProjection.items(s, d("2024-01-03"), d("2024-01-05")))
    }

    @Test
    fun birthdaysAreYearlyAllDayWithFeb29() {
        // A birthday repeats yearly even though the draft's repeat is left at its default.
        val s = LifeState().on(event("1992-02-29", title = "День рождения Ани", birthday = Birthday("Аня")))
        val items = CalendarProjection.items(s, d("2023-01-01"), d("2025-01-01"))
        // Born on 29 February: the non-leap year 2023 uses 28 February and 2024 uses the 29th.
        assertEquals(listOf("2023-02-28", "2024-02-29"), items.map { it.occurrenceDate })
        // All-day items run from midnight to the next midnight.
        assertEquals(
            listOf(at("2023-02-28T00:00"), at("2023-03-01T00:00"), true),
            listOf(items[0].start, items[0].end, items[0].allDay),
        )
    }

    @Test
    fun dayTimelineClipsAndSplitsOverlaps() {
        // Each test item uses its id as its title too.
        fun item(id: String, start: String, end: String, allDay: Boolean = false) = CalendarItem(id, id, at(start), at(end), allDay)
        val day = d("2024-01-02")
        // Times are minutes from the day's local midnight: "late" is clipped to 0-60 and "d" to
        // 780-1440. a and b overlap, so they split into two columns; c starts as a ends and reuses
        // column 0, but it overlaps b and so shares the count of 2. Only the all-day item covering
        // this day is kept; "yesterday" ends exactly at its midnight.
        val timeline = DayTimelineLayout.layout(day, listOf(
            item("late", "2024-01-01T22:00", "2024-01-02T01:00"),
            item("a", "2024-01-02T09:00", "2024-01-02T11:00"),
            item("b", "2024-01-02T10:00", "2024-01-02T12:00"),
            item("c", "2024-01-02T11:00", "2024-01-02T12:30"),
            item("d", "2024-01-02T13:00", "2024-01-03T02:00"),
            item("all", "2024-01-02T00:00", "2024-01-03T00:00", true),
            item("yesterday", "2024-01-01T00:00", "2024-01-02T00:00", true),
        ))
        assertEquals(listOf("all"), timeline.allDay.map { it.id })
        assertEquals(
            listOf("late 0-60 0/1", "a 540-660 0/2", "b 600-720 1/2", "c 660-750 0/2", "d 780-1440 0/1"),
            timeline.timed.map { "${it.item.id} ${it.startMinute}-${it.endMinute} ${it.column}/${it.columnCount}" },
        )
    }

    @Test
    fun remindersFollowPreferencePrecedence() {
        // A has both tags: work's 60 and 10 and home's 10 and 0 merge to leads of 60, 10 and 0
        // minutes, which gives 09:00, 09:50 and 10:00 on the 10th. B has no tag and takes the
        // global 15.
        val daily = EventRepeat(RepeatFrequency.daily, count = 2)
        var s = LifeState(reminderSettings = ReminderSettings(listOf(15), mapOf("work" to listOf(60, 10), "home" to listOf(10, 0))))
            .on(event("2024-01-10", daily, title = "A", tags = listOf("work", "home")))
            .on(event("2024-01-10", title = "B"))
            .on(event("2024-01-10", daily, title = "C"))
            .on(event("2000-01-17", title = "День рождения Ани", tags = listOf("work"), birthday = Birthday("Аня")))
        // The birthday series is left out of the destructuring; B is skipped.
        val (a, _, c) = s.calendarSeries.map { it.id }
        // On the 11th A's occurrence override of 5 replaces its tag leads (09:55). C's series
        // leads are 30 and -5, but the empty list on the 10th leaves that occurrence with no
        // reminder, and the -5 entry produces no reminder on the 11th.
        s = s.on(Actions.reminderSet(ReminderTarget("occurrence", a, "2024-01-11"), listOf(5)))
            .on(Actions.reminderSet(ReminderTarget("series", c), listOf(30, -5)))
            .on(Actions.reminderSet(ReminderTarget("occurrence", c, "2024-01-10"), emptyList()))
        // The birthday keeps its own fixed 09:00 reminders a week, three days and one day ahead
        // and on the day itself; its work tag's 60 and 10 are not used.
        val reminders = EventReminders.upcoming(s, d("2024-01-10"), 10)
        assertEquals(
            listOf(
                "2024-01-10T09:00 A · 10:00", "2024-01-10T09:00 День рождения Аня через неделю", "2024-01-10T09:50 A · 10:00",
                "2024-01-10T10:00 A · 10:00", "2024-01-10T09:45 B · 10:00", "2024-01-11T09:55 A · 10:00", "2024-01-11T09:30 C · 10:00",
                "2024-01-14T09:00 День рождения Аня через три дня", "2024-01-16T09:00 День рождения Аня завтра", "2024-01-17T09:00 День рождения Аня сегодня",
            ).sorted(),
            reminders.map { "${it.triggerAt.toLocalDateTime()} ${it.message}" }.sorted(),
        )
        // upcoming already returns its reminders ordered by trigger time.
        assertEquals(reminders.map { it.triggerAt }.sorted(), reminders.map { it.triggerAt })
        // A reminder due exactly at the given moment is not the next one: at 09:50 the result is
        // A's reminder for 10 January, not the one due at 09:50.
        val next = EventReminders.nextFuture(s, ZonedDateTime.of(LocalDateTime.parse("2024-01-10T09:50"), CalendarProjection.zone))
        assertEquals("$a:2024-01-10|0", next?.key)
    }
}
