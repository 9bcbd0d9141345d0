/*
 * Content-type function that returns null for every item.
 */
package com.zenbelix.crediapp

internal object ItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
