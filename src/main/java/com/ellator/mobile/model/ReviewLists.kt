/*
 * Extension functions that read a flat List<Step> as a forest linked by parentId, where a null
 * parent marks a root. Most group items by parent and recurse from the roots. reviewRows turns the
 * tree into display rows, and reviewProgress counts done leaves. withReviewBranchDone first has
 * validateReviewStructure reject bad structure, then recomputes done upward.
 */
package com.ellator.mobile.model

/** Depth-first order by parent; items not reachable from a root are appended in their original order. */
fun List<Step>.canonicalReviewOrder(): List<Step> {
    val childrenByParent = groupBy { it.parentId }
    val ordered = mutableListOf<Step>()

    fun visit(parentId: String?, seen: Set<String>) {
        val children = childrenByParent[parentId].orEmpty()
        for (child in children) {
            if (child.id in seen) continue
            ordered += child
            visit(child.id, seen + child.id)
        }
    }

    visit(null, emptySet())
    // Items under a missing parent or inside a parent cycle are never reached from the null root,
    // so they are appended here in list order.
    filterNot { item -> ordered.any { it.id == item.id } }.forEach(ordered::add)
    return ordered
}

fun List<Step>.validateReviewStructure() {
    val byId = associateBy { it.id }
    // A map smaller than the list means two items share an id.
    require(byId.size == size && all { it.id.isNotBlank() }) { "Неуникальные пункты списка" }
    for (origin in this) {
        val visited = mutableSetOf<String>()
        var current: Step? = origin
        var depth = 0
        while (current?.parentId != null) {
            // Revisiting an id on the walk up means the parent chain loops.
            require(visited.add(current.id)) { "Цикл в пунктах списка" }
            current = byId[current.parentId]
            require(current != null) { "Родительский пункт не найден" }
            depth += 1
            // A step with 33 ancestors fails here.
            require(depth <= 32) { "Вложенность списка ограничена 32 уровнями" }
        }
    }
}

fun List<Step>.reviewRows(expanded: Set<String> = emptySet()): List<ReviewPromptRow> {
    val childrenByParent = groupBy { it.parentId }
    val rows = mutableListOf<ReviewPromptRow>()

    fun visit(parentId: String?, depth: Int, seen: Set<String>) {
        val children = childrenByParent[parentId].orEmpty()
        for (child in children) {
            if (child.id in seen) continue
            val grandChildren = childrenByParent[child.id].orEmpty()
            rows += ReviewPromptRow(child, depth, grandChildren.isNotEmpty())
            // Collapsed parents still report hasChildren, but their children are skipped.
            if (grandChildren.isNotEmpty() && child.id in expanded) {
                visit(child.id, depth + 1, seen + child.id)
            }
        }
    }

    visit(null, 0, emptySet())
    // An orphan's own descendants are not added, because the loop below does not recurse.
    val knownIds = map { it.id }.toSet()
    // Items whose parent is missing are shown at the top level.
    filter { it.parentId != null && it.parentId !in knownIds && rows.none { row -> row.prompt.id == it.id } }
        .forEach { prompt ->
            rows += ReviewPromptRow(
                prompt = prompt,
                depth = 0,
                hasChildren = childrenByParent[prompt.id].orEmpty().isNotEmpty(),
            )
        }
    return rows
}

fun List<Step>.reviewLeaves(): List<Step> {
    // An item counts as a leaf when no item names it as parent.
    val parentIds = mapNotNull { it.parentId }.toSet()
    return filterNot { it.id in parentIds }
}

fun List<Step>.reviewProgress(): Pair<Int, Int> {
    val leaves = reviewLeaves()
    // A parent with one done and one open child gives (1, 2), and the parent's own flag is
    // ignored.
    return leaves.count { it.done } to leaves.size
}

fun List<Step>.reviewSubtreeIds(rootId: String): Set<String> {
    val childrenByParent = groupBy { it.parentId }
    val result = mutableSetOf<String>()

    fun visit(id: String) {
        // The result set doubles as the visited set, and rootId is included even when no item has
        // it.
        if (!result.add(id)) return
        for (child in childrenByParent[id].orEmpty()) visit(child.id)
    }

    visit(rootId)
    return result
}

fun List<Step>.withReviewBranchDone(): List<Step> {
    validateReviewStructure()
    val childrenByParent = groupBy { it.parentId }

    fun isBranchDone(id: String, seen: Set<String>): Boolean {
        val item = firstOrNull { it.id == id } ?: return false
        val children = childrenByParent[id].orEmpty()
        // Leaves keep their flag, and a parent is done only when every child branch is, so one
        // unfinished leaf clears all its ancestors.
        if (children.isEmpty()) return item.done
        return children.all { child ->
            child.id !in seen && isBranchDone(child.id, seen + id)
        }
    }

    return map { it.copy(done = isBranchDone(it.id, emptySet())) }
}
