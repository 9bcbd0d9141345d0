/*
 * Maps an index to the key of items[index] via the given key function.
 */
package com.zenbelix.crediapp

internal class ItemsKeyIndexAdapter(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return key(items[index])
  }
}
