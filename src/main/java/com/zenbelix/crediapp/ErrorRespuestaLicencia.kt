/*
 * On an exception while handling the license reply, shows its message and sets loading to false.
 */
package com.zenbelix.crediapp

import androidx.compose.runtime.MutableState

fun errorRespuestaLicencia(
    e: Exception,
    activationMessage: MutableState<String>,
    loading: MutableState<Boolean>
) {
    setActivationMessage(activationMessage, "Error al procesar respuesta: ${e.message}")
    setLoading(loading, false)
}
