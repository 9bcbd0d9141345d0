package com.zenbelix.crediapp

import com.example.crediapp.models.Credito

/**
 * The content type of every credit in the list: null, so all rows share one type.
 */
internal object NullContentType : (Credito) -> Nothing? {
    override fun invoke(credito: Credito): Nothing? = null
}
