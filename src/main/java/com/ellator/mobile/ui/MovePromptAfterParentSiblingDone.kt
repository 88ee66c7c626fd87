/*
 * No-op completion callback for moves that lift a prompt a level.
 */
package com.ellator.mobile.ui

internal val MovePromptAfterParentSiblingDone: () -> Unit = {}
