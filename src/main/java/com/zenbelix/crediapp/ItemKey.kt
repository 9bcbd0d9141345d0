/*
 * Maps a list index to the key the given function derives for that credit.
 */
package com.zenbelix.crediapp

import com.example.crediapp.models.Credito

internal class ItemKey(
    private val key: (Credito) -> Any,
    private val items: List<Credito>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
