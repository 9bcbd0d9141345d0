package com.zenbelix.crediapp

/**
 * Every item gets a null content type, one shared type.
 */
internal object ItemsDefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(p0: Any?): Nothing? {
        return null
    }
}
