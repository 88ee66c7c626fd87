/*
 * Does nothing when invoked; one shared instance serves every caller.
 */
package com.ellator.mobile.ui

object DismissCallback : () -> Unit {
    override fun invoke() { }
}
