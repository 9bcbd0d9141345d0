/*
 * Adapts a per-credit content type function to the index-based form lazy lists expect.
 */
package com.zenbelix.crediapp

import com.example.crediapp.models.Credito

internal class ItemContentType(
    private val contentType: (Credito) -> Any?,
    private val items: List<Credito>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
