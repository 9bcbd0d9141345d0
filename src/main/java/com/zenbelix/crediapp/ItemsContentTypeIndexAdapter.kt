package com.zenbelix.crediapp

/**
 * Turns an index into its item's content type. Out-of-range indexes throw.
 */
internal class ItemsContentTypeIndexAdapter(
  private val contentType: Function1<Any?, Any?>,
  private val `items`: List<Any?>
) : Function1<Int, Any?> {
  override fun invoke(p1: Int): Any? {
    return contentType.invoke(items[p1])
  }
}
