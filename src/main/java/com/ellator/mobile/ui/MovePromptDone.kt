/*
 * No-op completion callback used after a move past the next sibling.
 */
package com.ellator.mobile.ui

internal val MovePromptDone: () -> Unit = {}
