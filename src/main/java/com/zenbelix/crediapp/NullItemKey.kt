package com.zenbelix.crediapp

import com.example.crediapp.models.Credito

/**
 * Returns null for every credit, whatever its contents.
 */
internal object NullItemKey : (Credito) -> Nothing? {
    override fun invoke(p1: Credito): Nothing? = null
}
