/*
 * Pairs a link's text and url with integer start and end positions.
 */
package com.ellator.mobile.ui

data class WebLink(val text: String, val start: Int, val end: Int, val url: String)
