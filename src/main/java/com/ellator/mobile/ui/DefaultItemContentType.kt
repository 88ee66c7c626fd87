package com.ellator.mobile.ui

// Default content type: every item maps to null.
object DefaultItemContentType : (Any?) -> Any? {
  /**
   * Returning null for every item gives all items one shared content type.
   */
  override fun invoke(item: Any?): Any? = null
}
