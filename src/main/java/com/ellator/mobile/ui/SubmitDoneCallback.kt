/*
 * Empty completion callback passed to submit; invoking it does nothing.
 */
package com.ellator.mobile.ui

object SubmitDoneCallback : () -> Unit {
    override fun invoke() { }
}
