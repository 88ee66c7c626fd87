package com.ellator.mobile.ui

// Default content type: every item maps to null.
object DefaultItemKey : (Any?) -> Any? {
  /**
   * Returning null for every item gives all items one shared content type.
   */
  override fun invoke(p1: Any?): Any? = null
}
