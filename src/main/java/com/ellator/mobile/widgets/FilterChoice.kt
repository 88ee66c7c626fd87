/*
 * Pairs an optional board and column id with a label.
 */
package com.ellator.mobile.widgets

internal data class FilterChoice(val boardId: String?, val columnId: String?, val label: String)
