/*
 * Turns a LifeState and one Mutation into the next LifeState by reading the action's "type" and
 * rebuilding only the affected cards, boards, calendar series, reminder settings or reviews. Each
 * branch starts from the copy made by copyState and returns a new value built with data-class
 * copy(). New entities get ids of the form "m_<mutation id>_<n>", so applying the same mutation
 * again produces the same ids. Incomplete actions quietly yield the unchanged copy, while blank
 * ids and invalid values throw IllegalArgumentException. The two private depth helpers serve only
 * the review checklist branches, which cap nesting at 32 levels.
 */
package com.ellator.mobile.model

import java.time.Instant
import kotlinx.serialization.json.JsonObject

/** Applies a single mutation to a copy of the given state. */
object StateProjection {
    /**
     * Dispatches on the action type. The `return result` expressions inside map lambdas are
     * non-local returns from apply, so one missing field discards the whole mutation and yields
     * the unchanged copy, not a half-edited list. An unknown type also yields the copy.
     */
    fun apply(state: LifeState, mutation: Mutation): LifeState {
        val a = mutation.action
        // Without a type, nothing is applied, but the caller still gets a fresh copy rather than
        // the same instance.
        val type = a.text("type") ?: return copyState(state)
        val result = copyState(state)
        return when (type) {
            "capture", "create" -> {
                val title = a.text("title") ?: return result
                val isInbox = type == "capture"
                // A capture goes to the board with id "main", or to the first board if there is
                // none. A create uses the board named by boardId, so board is null when that id is
                // unknown or absent.
                val board = if (isInbox) result.boards.firstOrNull { it.id == "main" } ?: result.boards.firstOrNull() else result.boards.firstOrNull { it.id == a.text("boardId") }
                // Suffix _0 is the only id this branch creates. When no board is found, the card
                // still gets boardId "main" and an empty columnId.
                val card = Card(
                    id = "m_${mutation.id}_0", title = title,
                    notes = a.text("notes").orEmpty(),
                    placement = if (isInbox) Placement.inbox else Placement.board,
                    boardId = a.text("boardId") ?: board?.id ?: "main",
                    columnId = a.text("columnId") ?: board?.columns?.firstOrNull()?.id.orEmpty(),
                    createdAt = mutation.at,
                )
                // The new card is put at the head of the list, ahead of all existing cards.
                result.copy(cards = listOf(card) + result.cards)
            }
            "move", "inbox", "schedule" -> {
                // A missing or blank id is treated as a caller error and throws, whereas the
                // missing target fields handled below only cancel the mutation.
                val id = a.text("id")?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("$type requires id")
                // Only the card with the matching id changes, and an unknown id leaves every card
                // as it was. Moving to a board or to the inbox clears start and end. Scheduling
                // needs both of them.
                result.copy(cards = result.cards.map { card ->
                    if (card.id != id) card else when (type) {
                        "move" -> card.copy(placement = Placement.board, boardId = a.text("boardId") ?: return result, columnId = a.text("columnId") ?: return result, start = null, end = null)
                        "inbox" -> card.copy(placement = Placement.inbox, start = null, end = null)
                        else -> card.copy(placement = Placement.calendar, start = a.text("start") ?: return result, end = a.text("end") ?: return result)
                    }
                })
            }
            "update" -> {
                val id = a.text("id")?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("update requires id")
                // An absent title or notes keeps the card's current value, so a partial update
                // touches only the fields it sends.
                val updatedCards = result.cards.map { card -> if (card.id != id) card else card.copy(title = a.text("title") ?: card.title, notes = a.text("notes") ?: card.notes) }
                val titledCard = updatedCards.firstOrNull { it.id == id }
                // When the updated card owns a child board, that board takes the card's new title.
                // board.rename below mirrors this in the other direction.
                result.copy(cards = updatedCards, boards = if (titledCard?.childBoardId == null) result.boards else result.boards.map { board ->
                    if (board.id != titledCard.childBoardId) board else board.copy(title = titledCard.title)
                })
            }
            "complete" -> {
                val id = a.text("id")?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("complete requires id")
                // A done flag that is omitted counts as true. The archived value is done &&
                // (archived || autoArchiveCompleted). With done=true, archived=false and
                // auto-archive on, the card is archived. Un-completing a card (done=false) always
                // clears archived.
                val done = a.boolean("done") ?: true
                result.copy(cards = result.cards.map { card ->
                    if (card.id != id) card else card.copy(done = done, archived = done && (card.archived || result.settings.autoArchiveCompleted))
                })
            }
            "board.create" -> {
                val title = a.text("title") ?: return result
                val boardId = "m_${mutation.id}_0"
                // The board takes suffix _0 and its four default columns take _1 to _4, so all
                // five ids from one mutation stay distinct.
                result.copy(boards = result.boards + Board(boardId, title, columns = listOf(
                    BoardColumn("m_${mutation.id}_1", "Следующие действия"),
                    BoardColumn("m_${mutation.id}_2", "В работе"),
                    BoardColumn("m_${mutation.id}_3", "Ожидание"),
                    BoardColumn("m_${mutation.id}_4", "Готово"),
                )))
            }
            "board.rename" -> {
                val id = a.text("id")?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("board.rename requires id")
                val title = a.text("title") ?: return result
                val board = result.boards.firstOrNull { it.id == id } ?: return result
                // If the renamed board has a parentCardId, that card takes the same title. This
                // keeps board and card names in step, just as update does.
                result.copy(boards = result.boards.map { item -> if (item.id != id) item else item.copy(title = title) }, cards = board.parentCardId?.let { parent -> result.cards.map { card -> if (card.id == parent) card.copy(title = title) else card } } ?: result.cards)
            }
            "column.add" -> {
                val boardId = a.text("boardId") ?: return result
                val title = a.text("title") ?: return result
                val board = result.boards.firstOrNull { it.id == boardId } ?: return result
                // Caps a board at 20 columns. Once a board holds 20, further column.add mutations
                // are dropped without an error.
                if (board.columns.size >= 20) return result
                result.copy(boards = result.boards.map { item ->
                    if (item.id != boardId) item else item.copy(columns = item.columns + BoardColumn("m_${mutation.id}_0", title))
                })
            }
            "column.rename" -> {
                val id = a.text("id")?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("column.rename requires id")
                val boardId = a.text("boardId") ?: return result
                val title = a.text("title") ?: return result
                // An unknown boardId or column id leaves every board unchanged.
                result.copy(boards = result.boards.map { board ->
                    if (board.id != boardId) board else board.copy(columns = board.columns.map { column -> if (column.id == id) column.copy(title = title) else column })
                })
            }
            "column.color" -> {
                val id = a.text("id")?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("column.color requires id")
                val boardId = a.text("boardId") ?: return result
                // The key must be present, but its value may be null, which clears the color.
                if (!a.containsKey("color")) throw IllegalArgumentException("column.color requires color")
                val color = a.nullableText("color")
                // Only "#" followed by six hex digits is accepted, and it is stored in lower case:
                // "#A1B2C3" becomes "#a1b2c3".
                if (color != null && !Regex("^#[0-9A-Fa-f]{6}$").matches(color)) throw IllegalArgumentException("Некорректный цвет колонки")
                result.copy(boards = result.boards.map { board ->
                    if (board.id != boardId) board else board.copy(columns = board.columns.map { column ->
                        if (column.id == id) column.copy(color = color?.lowercase()) else column
                    })
                })
            }
            "column.move" -> {
                val id = a.text("id")?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("column.move requires id")
                val boardId = a.text("boardId") ?: return result
                if (!a.containsKey("beforeId")) throw IllegalArgumentException("column.move requires beforeId")
                val beforeId = a.nullableText("beforeId")
                // A non-null beforeId other than the moved column must name a column on the target
                // board. If the board itself is unknown, `?.none` yields null, `!= false` is then
                // true, and this throws as well.
                if (beforeId != null && beforeId != id && result.boards.firstOrNull { it.id == boardId }?.columns?.none { it.id == beforeId } != false) throw IllegalArgumentException("Колонка назначения не найдена")
                result.copy(boards = result.boards.map { board ->
                    if (board.id != boardId) return@map board
                    val column = board.columns.firstOrNull { it.id == id } ?: return@map board
                    // Placing a column before itself is a no-op.
                    if (beforeId == id) return@map board
                    val others = board.columns.filterNot { it.id == id }
                    // A null beforeId appends the column at the end. For columns [A, B, C], moving
                    // C before A gives others = [A, B] and insertAt = 0, so the result is [C, A,
                    // B].
                    val insertAt = beforeId?.let { before -> others.indexOfFirst { it.id == before }.takeIf { at -> at >= 0 } } ?: others.size
                    board.copy(columns = others.toMutableList().apply { add(insertAt, column) })
                })
            }
            "event.create" -> {
                val first = a.text("startDate") ?: return result
                // eventFields fills the new series from the action. The action must carry a
                // startDate or nothing is created.
                val series = eventFields(a, EventSeries(id = "m_${mutation.id}_0", startDate = first))
                // A series created as a birthday immediately gets one "birthday-gift" task rule,
                // 10080 minutes before, stored under the series' target key.
                val ownRules = if (series.birthday != null) {
                    val target = ReminderTarget("series", series.id)
                    val key = ReminderPreferences.targetKey(target)
                    val gift = EventTaskRule("birthday-gift", "Купить подарок для «${series.birthday.name}»", minutesBefore = 10080, createdAt = mutation.at)
                    result.eventTaskRules + (key to listOf(gift))
                } else result.eventTaskRules
                result.copy(calendarSeries = result.calendarSeries + series, eventTaskRules = ownRules)
            }
            "event.update" -> {
                val id = a.text("id")?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("event.update requires id")
                val current = result.calendarSeries.firstOrNull { it.id == id } ?: return result
                val updated = eventFields(a, current)
                val target = ReminderTarget("series", id)
                val key = ReminderPreferences.targetKey(target)
                var ownRules = result.eventTaskRules[key]
                // A newly added birthday gets a gift rule unless one already exists.
                if (current.birthday == null && updated.birthday != null) {
                    val existing = ownRules.orEmpty()
                    // The default gift rule is put in front of any existing rules. An existing
                    // "birthday-gift" rule is kept untouched instead of being duplicated.
                    ownRules = if (existing.any { it.id == "birthday-gift" }) existing
                    else listOf(EventTaskRule("birthday-gift", "Купить подарок для «${updated.birthday.name}»", minutesBefore = 10080, createdAt = mutation.at)) + existing
                } else if (current.birthday != null && updated.birthday != null && current.birthday.name != updated.birthday.name) {
                    // Only the untouched default gift rule follows the renamed birthday.
                    ownRules = ownRules?.map { rule ->
                        if (rule.id != "birthday-gift" || rule.minutesBefore != 10080 || rule.notes.isNotEmpty() || rule.title != "Купить подарок для «${current.birthday.name}»") rule
                        else rule.copy(title = "Купить подарок для «${updated.birthday.name}»")
                    }
                }
                // The updated series replaces the old one in place. The rule list is written back
                // only when one exists or was just created.
                result.copy(calendarSeries = result.calendarSeries.map { item -> if (item.id != id) item else updated }, eventTaskRules = if (ownRules == null) result.eventTaskRules else result.eventTaskRules + (key to ownRules))
            }
            "event.tasks.set" -> {
                // Both keys must be present even though their values are parsed by reminderTarget
                // and eventTaskRules.
                if (!a.containsKey("target")) throw IllegalArgumentException("event.tasks.set requires target")
                if (!a.containsKey("rules")) throw IllegalArgumentException("event.tasks.set requires rules")
                val target = reminderTarget(a)
                val key = ReminderPreferences.targetKey(target)
                // Rules with an unchanged lead time keep their creation time and catch-up state.
                val existing = result.eventTaskRules[key].orEmpty()
                // The new list fully replaces the old one, so rules left out are dropped. A rule
                // that keeps its id but changes minutesBefore is treated as new: it gets
                // mutation.at as createdAt and loses its catchUpOccurrence.
                val rules = eventTaskRules(a).map { rule ->
                    val known = existing.firstOrNull { it.id == rule.id }?.takeIf { it.minutesBefore == rule.minutesBefore }
                    rule.copy(createdAt = if (known != null) known.createdAt else mutation.at, catchUpOccurrence = known?.catchUpOccurrence)
                }
                result.copy(eventTaskRules = result.eventTaskRules + (key to rules))
            }
            "reminders.set" -> {
                if (!a.containsKey("target")) throw IllegalArgumentException("reminders.set requires target")
                if (!a.containsKey("minutes")) throw IllegalArgumentException("reminders.set requires minutes")
                // Overrides use ReminderPreferences.key, while task rules use targetKey. A null
                // minutes value removes the override, and any other value replaces it.
                val key = ReminderPreferences.key(reminderTarget(a))
                val minutes = reminderMinutes(a)
                val settings = result.reminderSettings
                result.copy(reminderSettings = settings.copy(overrides = if (minutes == null) settings.overrides - key else settings.overrides + (key to minutes)))
            }
            "reminders.defaults" -> {
                // Apply only the changed default, preserving the other
                // defaults and overrides.
                if (!a.containsKey("minutes")) throw IllegalArgumentException("reminders.defaults requires minutes")
                // A missing scopeId addresses the global default. Any other value addresses the
                // byTag entry with that id.
                val scopeId = a.text("scopeId")
                val minutes = reminderMinutes(a)
                val settings = result.reminderSettings
                result.copy(reminderSettings = if (scopeId == null) {
                    // The global default can be changed but not cleared. A scoped default is
                    // removed when minutes is null.
                    if (minutes == null) throw IllegalArgumentException("Глобальные напоминания нельзя удалить")
                    settings.copy(defaultMinutes = minutes)
                } else settings.copy(byTag = if (minutes == null) settings.byTag - scopeId else settings.byTag + (scopeId to minutes)))
            }
            "event.override" -> {
                val seriesId = a.text("id")?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("event.override requires id")
                val date = a.text("occurrenceDate") ?: return result
                val series = result.calendarSeries.firstOrNull { it.id == seriesId } ?: return result
                // The patch must be a JSON object, otherwise the mutation is dropped. Changes
                // merge into any exception already stored for this occurrence date.
                val patch = a["patch"] as? JsonObject ?: return result
                val current = series.exceptions[date] ?: EventException()
                // An explicit "cancelled" wins. Otherwise any non-empty patch restores the
                // occurrence, so {"title": "X"} on a cancelled date sets cancelled to false, while
                // an empty patch keeps the current flag.
                val exception = current.copy(
                    title = patch.text("title") ?: current.title,
                    notes = patch.text("notes") ?: current.notes,
                    location = patch.text("location") ?: current.location,
                    tags = patch.strings("tags") ?: current.tags,
                    allDay = patch.boolean("allDay") ?: current.allDay,
                    startDate = patch.text("startDate") ?: current.startDate,
                    startTime = patch.text("startTime") ?: current.startTime,
                    durationMinutes = patch.int("durationMinutes") ?: current.durationMinutes,
                    cancelled = patch.boolean("cancelled") ?: if (patch.isNotEmpty()) false else current.cancelled,
                )
                result.copy(calendarSeries = result.calendarSeries.map { item ->
                    if (item.id != seriesId) item else item.copy(exceptions = item.exceptions + (date to exception))
                })
            }
            "review.create" -> {
                val title = a.text("title") ?: return result
                // The first due date is the calendar date of mutation.at in the MOSCOW zone. If
                // the timestamp cannot be parsed, the first 10 characters of the raw string are
                // used instead.
                val dueDate = runCatching {
                    Instant.parse(mutation.at).atZone(MOSCOW).toLocalDate().toString()
                }.getOrDefault(mutation.at.take(10))
                result.copy(reviews = result.reviews + Review("m_${mutation.id}_0", title, dueDate = dueDate))
            }
            "review.prompt" -> if (a.text("promptId") != null && a.boolean("done") != null && !a.containsKey("title")) {
                val promptId = a.text("promptId") ?: return result
                val done = a.boolean("done") ?: return result
                // Marks the prompt together with its whole subtree.
                val ids = result.reviews.flatMap { it.prompts }.reviewSubtreeIds(promptId)
                val reviewId = a.text("id") ?: return result
                result.copy(reviews = result.reviews.map { review ->
                    if (reviewId != review.id || review.prompts.none { it.id in ids }) return@map review
                    review.copy(prompts = review.prompts.map { prompt ->
                        if (prompt.id !in ids) prompt else prompt.copy(done = done)
                    }.withReviewBranchDone().canonicalReviewOrder())
                })
            } else {
                // Adds a new prompt, or changes the title and parent of an
                // existing one.
                val reviewId = a.text("id") ?: return result
                val promptId = a.text("promptId")
                val title = a.text("title") ?: return result
                val current = result.reviews.firstOrNull { it.id == reviewId } ?: return result
                // Without a parentId key, an edited prompt keeps its current parent. A present key
                // (possibly null) sets the parent explicitly, and null moves the prompt to the top
                // level.
                val parentId = when {
                    !a.containsKey("parentId") -> current.prompts.find { it.id == promptId }?.parentId
                    else -> a.nullableText("parentId")
                }
                if (parentId != null && current.prompts.none { it.id == parentId }) {
                    throw IllegalArgumentException("Родительский пункт не найден")
                }
                // parentDepth counts the parent's ancestors, and the +1 adds the prompt itself. A
                // parent with 32 ancestors gives 33 > 32 and throws. A cycle returns 33 and also
                // throws.
                if (parentId != null && parentDepth(current, parentId) + 1 > 32) {
                    throw IllegalArgumentException("Вложенность списка ограничена 32 уровнями")
                }
                // A missing promptId appends a new Step with suffix _0. An unknown promptId
                // changes no item, but the list is still normalized and written back.
                val prompts = if (promptId == null) current.prompts + Step("m_${mutation.id}_0", title, parentId = parentId)
                else current.prompts.map { item -> if (item.id == promptId) item.copy(title = title, parentId = parentId) else item }
                result.copy(reviews = result.reviews.map { review ->
                    if (review.id == reviewId) review.copy(prompts = prompts.withReviewBranchDone().canonicalReviewOrder()) else review
                })
            }
            "review.prompt.delete" -> {
                val reviewId = a.text("id") ?: return result
                val promptId = a.text("promptId") ?: return result
                result.copy(reviews = result.reviews.map { review ->
                    if (review.id != reviewId || review.prompts.none { it.id == promptId }) return@map review
                    // Deleting a prompt removes its whole subtree, then the remaining prompts are
                    // normalized.
                    val removed = review.prompts.reviewSubtreeIds(promptId)
                    val kept = review.prompts.filterNot { it.id in removed }
                    review.copy(prompts = kept.withReviewBranchDone().canonicalReviewOrder())
                })
            }
            "review.prompt.move" -> {
                val promptId = a.text("promptId") ?: return result
                val parentId = a.nullableText("parentId")
                val beforeId = a.nullableText("beforeId")
                val reviewId = a.text("id") ?: return result
                result.copy(reviews = result.reviews.map { review ->
                    if (review.id != reviewId) return@map review
                    val prompts = review.prompts
                    if (prompts.none { it.id == promptId }) return@map review
                    val moved = prompts.reviewSubtreeIds(promptId)
                    // A prompt cannot become a child of its own subtree, and it cannot be placed
                    // before one of its own descendants.
                    if (parentId != null && parentId in moved) throw IllegalArgumentException("Нельзя вложить список в самого себя")
                    if (beforeId != null && beforeId in moved) throw IllegalArgumentException("Нельзя поставить список перед его дочерним пунктом")
                    // The new parent and the following sibling must exist in this review.
                    if (parentId != null && prompts.none { it.id == parentId }) throw IllegalArgumentException("Родительский пункт не найден")
                    // beforeId must be a sibling under the new parent. A prompt under a different
                    // parent does not qualify.
                    if (beforeId != null && prompts.none { it.id == beforeId && it.parentId == parentId }) {
                        throw IllegalArgumentException("Соседний пункт не найден")
                    }
                    // This measures the ancestors of the moved prompt in the current list, before
                    // it takes its new parent.
                    if (stepDepth(prompts, promptId) > 32) throw IllegalArgumentException("Вложенность списка ограничена 32 уровнями")
                    val branch = prompts.filter { it.id in moved }
                    val rest = prompts.filterNot { it.id in moved }.toMutableList()
                    // The branch goes in front of beforeId, or at the end of the list when
                    // beforeId is null.
                    val targetIndex = beforeId?.let { sibling -> rest.indexOfFirst { it.id == sibling }.takeIf { it >= 0 } } ?: rest.size
                    val branchRoot = promptId
                    // The branch is inserted as one block in its original order, and only its root
                    // takes the new parent. For rest [A, B], branch [X, Y] and beforeId B, the
                    // index is 1 and the result is [A, X, Y, B].
                    branch.forEachIndexed { offset, item -> rest.add(targetIndex + offset, if (item.id == branchRoot) item.copy(parentId = parentId) else item) }
                    review.copy(prompts = rest.withReviewBranchDone().canonicalReviewOrder())
                })
            }
            "review.finish" -> {
                val id = a.text("id") ?: return result
                result.copy(reviews = result.reviews.map { review ->
                    if (review.id != id) return@map review
                    val leaves = review.prompts.reviewLeaves()
                    // A review can be finished only when it has at least one leaf and every leaf
                    // is done.
                    if (leaves.isEmpty() || leaves.any { !it.done }) throw IllegalArgumentException("Сначала завершите все пункты")
                    // A supplied interval must be between 1 and 365 days. When none is given, the
                    // review keeps its stored interval.
                    val interval = a.int("intervalDays")?.also {
                        if (it !in 1..365) throw IllegalArgumentException("Интервал: от 1 до 365 дней")
                    } ?: review.intervalDays
                    // The next due date is mutation.at plus interval × 86400 seconds, read as a
                    // date in the MOSCOW zone. An interval of 7 adds 604800 seconds. If the
                    // timestamp cannot be parsed, the first 10 characters of the raw string are
                    // used instead.
                    val due = runCatching {
                        Instant.parse(mutation.at).plusSeconds(interval.toLong() * 86_400)
                            .atZone(MOSCOW).toLocalDate().toString()
                    }.getOrDefault(mutation.at.take(10))
                    // Every prompt is reset to not done and notes are cleared. A history entry is
                    // prepended with the action's notes, or the review's notes if none are given,
                    // and only the newest 50 entries are kept.
                    review.copy(prompts = review.prompts.map { it.copy(done = false) }, intervalDays = interval, dueDate = due, notes = "",
                        history = (listOf(ReviewHistory(mutation.at, a.text("notes") ?: review.notes)) + review.history).take(50))
                })
            }
            else -> result
        }
    }

    /**
     * Counts the ancestors of stepId by following parentId links inside one review. It returns 0
     * for a top-level or unknown step. A revisited id returns 33, so a cycle always exceeds the
     * 32-level limit.
     */
    private fun parentDepth(review: Review, stepId: String, seen: Set<String> = emptySet()): Int {
        if (stepId in seen) return 33
        val parentId = review.prompts.firstOrNull { it.id == stepId }?.parentId ?: return 0
        return 1 + parentDepth(review, parentId, seen + stepId)
    }

    /**
     * Does the same ancestor count as parentDepth, but over a plain step list. review.prompt.move
     * uses it to check the prompt being moved.
     */
    private fun stepDepth(steps: List<Step>, stepId: String, seen: Set<String> = emptySet()): Int {
        if (stepId in seen) return 33
        val parentId = steps.firstOrNull { it.id == stepId }?.parentId ?: return 0
        return 1 + stepDepth(steps, parentId, seen + stepId)
    }
}
