package com.ellator.mobile.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp

import com.ellator.mobile.model.Review
import com.ellator.mobile.model.ReviewPromptRow
import com.ellator.mobile.model.Step
import com.ellator.mobile.model.reviewSubtreeIds

import kotlin.math.min

// ── Prompt nesting ────────────────────────────────────────────────────────────

@Composable
private fun LazyItemScope.ReviewPromptItem(
    items: List<ReviewPromptRow>,
    index: Int,
    review: Review,
    groupIds: Set<String>,
    expanded: MutableState<Set<String>>,
    submit: (Step, ToggleableState) -> Unit,
    busy: MutableState<Boolean>,
    menuFor: MutableState<String?>,
    addParent: MutableState<String?>,
    draft: MutableState<String>,
    adding: MutableState<Boolean>,
    editId: MutableState<String?>,
    allRows: List<ReviewPromptRow>,
    deleteId: MutableState<String?>,
) {
    val row = items[index]
    val prompt = row.prompt
    val subtree = reviewSubtreeIds(review.prompts, prompt.id)
    // Group prompts are left out, so the checkbox reflects only leaf prompts in this subtree, not
    // stored flags on the groups themselves.
    val leaves = review.prompts.filter { it.id in subtree && it.id !in groupIds }
    // Order matters: `all` is checked first and is true for an empty list, so a subtree with no
    // leaves shows On rather than Off.
    val state = when {
        leaves.all { it.done } -> ToggleableState.On
        leaves.none { it.done } -> ToggleableState.Off
        else -> ToggleableState.Indeterminate
    }
    // Indent is capped at depth 3, so deeper rows line up with it. For example, depth 1 gives 12dp
    // and depth 5 gives 36dp.
    val depthPadding = min(row.depth, 3) * 12
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = depthPadding.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (row.hasChildren) {
            IconButton(
                onClick = {
                    expanded.value = if (prompt.id in expanded.value) {
                        expanded.value - prompt.id
                    } else {
                        expanded.value + prompt.id
                    }
                },
                modifier = Modifier.size(40.dp),
            ) {
                reviewPromptExpandIcon(prompt, expanded)
            }
        } else {
            // Rows without children get a spacer in place of the expand button.
            androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.width(16.dp))
        }
        // Checkbox shows the aggregated state of the prompt's subtree.
        TriStateCheckbox(
            state = state,
            onClick = { submit(prompt, state) },
            modifier = Modifier
                .testTag("review_check_${prompt.id}")
                .semantics(
                    mergeDescendants = false
                ) { reviewPromptCheckSemantics(prompt) },
            enabled = !busy.value,
        )
        Text(prompt.title, modifier = Modifier.weight(1f).padding(vertical = 8.dp))
        androidx.compose.foundation.layout.Box {
            IconButton(onClick = { menuFor.value = prompt.id }, enabled = !busy.value) {
                reviewPromptMenuIcon(prompt)
            }
            // Only the row whose id matches `menuFor` shows its menu, so at most one menu is open
            // at a time.
            androidx.compose.material3.DropdownMenu(
                expanded = menuFor.value == prompt.id,
                onDismissRequest = { menuFor.value = null },
            ) {
                promptMenuContent(row, menuFor, addParent, prompt, draft, adding, editId, review, submit, allRows, expanded, deleteId, subtree)
            }
        }
    }
}
