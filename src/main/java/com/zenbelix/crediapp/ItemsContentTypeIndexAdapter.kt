/*
 * Turns a per-item content-type function into a per-index one by reading items[index] first; an
 * out-of-range index throws.
 */
package com.zenbelix.crediapp

internal class ItemsContentTypeIndexAdapter(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
