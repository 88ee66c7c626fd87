/*
 * Checks that a board action names existing boards, cards and columns, and throws
 * IllegalArgumentException with a user-facing message when it does not. validate picks a branch by
 * the action's type and resolves each id through private lookups that fail on a miss. The move
 * branch also calls canMove to keep a card out of its own subtree. A missing or unknown type
 * passes.
 */
package com.ellator.mobile.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

object BoardTargets {
  fun validate(state: LifeState, action: JsonObject) {
    val type = action.text("type") ?: return
    // Lazy, so branches that never read boardId do not fail when it is absent.
    val board by lazy { state.boards.board(action.text("boardId")) }
    when (type) {
      "board.rename" -> state.boards.board(action.text("id"))
      "create" -> board.column(action.text("columnId"))
      "move" -> {
        val card = state.cards.firstOrNull { it.id == action.text("id") } ?: fail("Карточка не найдена")
        val target = state.boards.board(action.text("boardId"))
        target.column(action.text("columnId"))
        if (!canMove(state, card, target)) fail("Нельзя переместить проект внутрь самого себя")
      }
      "column.add" -> if (board.columns.size >= 20) fail("Максимум 20 колонок")
      "column.rename" -> board.column(action.text("id"))
      "column.color" -> {
        board.column(action.text("id"))
        if (!action.containsKey("color")) fail("column.color requires color")
        val color = action["color"]?.jsonPrimitive?.contentOrNull
        // A JSON null color passes; a string must be # plus six hex digits, like #1A2b3C.
        require(color?.matches(Regex("^#[0-9A-Fa-f]{6}$")) != false) { "Некорректный цвет колонки" }
      }
      "column.move" -> {
        board.column(action.text("id"))
        require(action.containsKey("beforeId")) { "column.move requires beforeId" }
        val before = action["beforeId"]?.jsonPrimitive?.contentOrNull
        // A null beforeId, or one equal to the moved column, skips the lookup.
        before?.takeIf { it != action.text("id") }?.let { board.column(it) }
      }
    }
  }

  // Walks up the parent chain of the target board; a revisited board or the card's own child board means a cycle.
  fun canMove(state: LifeState, card: Card, board: Board): Boolean {
    val seen = mutableSetOf<String>()
    var cursor: Board? = board
    while (cursor != null) {
      if (!seen.add(cursor.id) || cursor.id == card.childBoardId) return false
      // Steps to the board holding this board's parent card; an unresolved card or board ends the
      // walk as valid.
      cursor = cursor.parentCardId?.let { parent -> state.boards.firstOrNull { it.id == state.cards.firstOrNull { card -> card.id == parent }?.boardId } }
    }
    return true
  }

  private fun List<Board>.board(id: String?) = firstOrNull { it.id == id } ?: fail("Доска не найдена")
  private fun Board.column(id: String?) = columns.firstOrNull { it.id == id } ?: fail("Колонка не найдена")
  private fun fail(message: String): Nothing = throw IllegalArgumentException(message)
}
