/*
 * When no server reply arrives, shows a no-response message and sets loading to false.
 */
package com.zenbelix.crediapp

import androidx.compose.runtime.MutableState

fun sinRespuestaLicencia(
    activationMessage: MutableState<String>,
    loading: MutableState<Boolean>
) {
    setActivationMessage(activationMessage, "Sin respuesta del servidor.")
    setLoading(loading, false)
}
