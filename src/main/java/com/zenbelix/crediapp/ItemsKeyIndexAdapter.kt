package com.zenbelix.crediapp

/**
 * Turns an index into its item's key. Out-of-range indexes throw.
 */
internal class ItemsKeyIndexAdapter(
  private val key: Function1<Any?, Any?>,
  private val `items`: List<Any?>
) : Function1<Int, Any?> {
  override fun invoke(p1: Int): Any? {
    return key.invoke(items[p1])
  }
}
