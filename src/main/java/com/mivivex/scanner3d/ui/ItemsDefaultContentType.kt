/*
 * Content-type function that ignores its item and always returns null.
 */
package com.mivivex.scanner3d.ui

object ItemsDefaultContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
