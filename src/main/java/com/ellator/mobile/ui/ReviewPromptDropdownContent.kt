package com.ellator.mobile.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ellator.mobile.model.Review
import com.ellator.mobile.model.ReviewPromptRow
import com.ellator.mobile.model.Step
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The per-row dropdown menu. */
@Composable
internal fun ColumnScope.ReviewPromptDropdownContent(
    row: ReviewPromptRow,
    menuFor: MutableState<String?>,
    addParent: MutableState<String?>,
    p: Step,
    draft: MutableState<String>,
    adding: MutableState<Boolean>,
    editId: MutableState<String?>,
    review: Review,
    submit: (patch: JsonObject, onSuccess: () -> Unit) -> Unit,
    allRows: List<ReviewPromptRow>,
    expanded: MutableState<List<String>>,
    deleteId: MutableState<String?>,
    descendants: Set<String>,
) {
    // Add paragraph
    DropdownMenuItem(
        text = { Text(s(StringKey.AddParagraph)) },
        enabled = row.depth < 32,
        onClick = {
            menuFor.value = null
            addParent.value = p.id
            draft.value = ""
            adding.value = true
        },
    )
    // Edit paragraph content
    DropdownMenuItem(
        text = { Text(s(StringKey.EditTitle)) },
        enabled = true,
        onClick = {
            menuFor.value = null
            editId.value = p.id
            draft.value = p.content
        },
    )
    // Indenting needs an earlier sibling to nest under, and no row of the moved
    // subtree may already be at the maximum depth.
    val siblings = review.prompts.filter { it.parentId == p.parentId }
    // idx is -1 when p is not among the siblings, which disables move up, move down and indent.
    val idx = siblings.indexOfFirst { it.id == p.id }
    // 32 is the same depth cap that disables adding a paragraph.
    val indentEnabled = idx > 0 &&
        allRows.filter { it.prompt.id in descendants }.all { it.depth < 32 }
    // Move up / down
    DropdownMenuItem(
        text = { Text(s(StringKey.MoveUp)) },
        enabled = idx > 0,
        onClick = {
            menuFor.value = null
            val order = siblings.toMutableList().apply {
                // Swaps p with the previous sibling and sends the whole sibling order, e.g. [a, b,
                // c] with idx 2 gives [a, c, b].
                val tmp = get(idx - 1); set(idx - 1, get(idx)); set(idx, tmp)
            }.map { it.id }
            submit(JsonObject(mapOf("prompt_order" to JsonArray(order.map { JsonPrimitive(it) }))), {})
        },
    )
    // The idx >= 0 check matters: with idx -1 the second condition alone would enable the item,
    // and get(-1) would then throw.
    DropdownMenuItem(
        text = { Text(s(StringKey.MoveDown)) },
        enabled = idx >= 0 && idx < siblings.lastIndex,
        onClick = {
            menuFor.value = null
            val order = siblings.toMutableList().apply {
                // Swaps with the next sibling, e.g. [a, b, c] with idx 0 gives [b, a, c].
                val tmp = get(idx + 1); set(idx + 1, get(idx)); set(idx, tmp)
            }.map { it.id }
            submit(JsonObject(mapOf("prompt_order" to JsonArray(order.map { JsonPrimitive(it) }))), {})
        },
    )
    // siblings[idx - 1] always exists here, because the item is enabled only when idx > 0.
    DropdownMenuItem(
        text = { Text(s(StringKey.IncreaseIndent)) },
        enabled = indentEnabled,
        onClick = {
            menuFor.value = null
            expanded.value = expanded.value + p.id
            submit(JsonObject(mapOf("prompt_parent_id" to JsonPrimitive(siblings[idx - 1].id))), {})
        },
    )
    // Outdenting makes p a sibling of its parent. The new parent is the grandparent, or JsonNull
    // when the parent is top-level.
    val parent = review.prompts.firstOrNull { it.id == p.parentId }
    // Top-level rows have no parent here, so they cannot be outdented.
    DropdownMenuItem(
        text = { Text(s(StringKey.DecreaseIndent)) },
        enabled = parent != null,
        onClick = {
            menuFor.value = null
            submit(JsonObject(mapOf("prompt_parent_id" to parent?.parentId?.let { JsonPrimitive(it) } ?: JsonNull)), {})
        },
    )
    // Move to the top of its siblings
    DropdownMenuItem(
        text = { Text(s(StringKey.MoveTo)) },
        enabled = true,
        onClick = {
            menuFor.value = null
            val order = listOf(p.id) +
                review.prompts.filter { it.parentId == p.parentId && it.id != p.id }.map { it.id }
            submit(JsonObject(mapOf("prompt_order" to JsonArray(order.map { JsonPrimitive(it) }))), {})
        },
    )
    // Delete
    DropdownMenuItem(
        text = { Text(s(StringKey.Delete)) },
        enabled = true,
        onClick = {
            menuFor.value = null
            deleteId.value = p.id
        },
    )
}
