package com.ellator.mobile.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ellator.mobile.model.Review
import com.ellator.mobile.model.ReviewPromptRow
import com.ellator.mobile.model.Step
import kotlinx.serialization.json.JsonObject

/** The per-row dropdown menu. */
@Composable
internal fun ColumnScope.ReviewPromptDropdownContent(
    row: ReviewPromptRow,
    menuFor: MutableState<String?>,
    addParent: MutableState<String?>,
    prompt: Step,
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
        text = addSubitemText,
        enabled = row.depth < 32,
        onClick = AddChildAction(prompt, menuFor, addParent, draft, adding),
    )
    // Edit paragraph content
    DropdownMenuItem(
        text = renameText,
        enabled = true,
        onClick = EditAction(prompt, menuFor, editId, draft),
    )
    // Indenting needs an earlier sibling to nest under, and no row of the moved
    // subtree may already be at the maximum depth.
    val siblings = review.prompts.filter { it.parentId == prompt.parentId }
    // idx is -1 when prompt is not among the siblings, which disables move up, move down and indent.
    val idx = siblings.indexOfFirst { it.id == prompt.id }
    // 32 is the same depth cap that disables adding a paragraph.
    val indentEnabled = idx > 0 &&
        allRows.filter { it.prompt.id in descendants }.all { it.depth < 32 }
    // Move up / down
    DropdownMenuItem(
        text = aboveText,
        enabled = idx > 0,
        // Puts prompt before its previous sibling, e.g. [a, b, c] with idx 2 gives [a, c, b].
        onClick = MovePromptBeforePrevious(submit, prompt, siblings, idx, review, menuFor),
    )
    // The idx >= 0 check matters: with idx -1 the second condition alone would enable the item.
    DropdownMenuItem(
        text = belowText,
        enabled = idx >= 0 && idx < siblings.lastIndex,
        // Puts prompt before the sibling after next (or last), e.g. [a, b, c] with idx 0 gives [b, a, c].
        onClick = MovePromptAfterNext(submit, prompt, siblings, idx, review, menuFor),
    )
    // siblings[idx - 1] always exists here, because the item is enabled only when idx > 0.
    DropdownMenuItem(
        text = moveToPreviousText,
        enabled = indentEnabled,
        onClick = MovePromptIntoPrevious(siblings, idx, submit, prompt, review, menuFor, expanded),
    )
    // Outdenting makes prompt a sibling of its parent, right after it. The new parent is the
    // grandparent, or null when the parent is top-level.
    val parent = review.prompts.firstOrNull { it.id == prompt.parentId }
    // Top-level rows have no parent here, so they cannot be outdented.
    DropdownMenuItem(
        text = atLevelAboveText,
        enabled = parent != null,
        onClick = MovePromptAfterParentSibling(parent, review, submit, prompt, menuFor),
    )
    // An inbox task with prompt's title and its path as notes
    DropdownMenuItem(
        text = createIncomingTaskText,
        enabled = true,
        onClick = CapturePrompt(review, prompt, submit, menuFor),
    )
    // Delete
    DropdownMenuItem(
        text = deleteErrorText,
        enabled = true,
        onClick = DeleteAction(prompt, menuFor, deleteId),
    )
}
