/*
 * Turns the license server's reply body into UI state by substring matching. A valid license sets
 * activation, saves the flag and code, pauses, then opens the dashboard. A used or unrecognized
 * license shows an error and returns early. Every branch ends with loading set to false.
 */
package com.zenbelix.crediapp

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import kotlinx.coroutines.delay

suspend fun procesarRespuestaLicencia(
    body: String,
    sharedPreferences: SharedPreferences,
    codigo: String,
    navController: NavController?,
    isActivated: MutableState<Boolean>,
    activationMessage: MutableState<String>,
    loading: MutableState<Boolean>
) {
    // The checks run in order, so a body containing both phrases counts as valid.
    if (body.contains("Licencia valida")) {
        setIsActivated(isActivated, true)
        setActivationMessage(activationMessage, "Licencia activada exitosamente")

        sharedPreferences.edit().apply {
            putBoolean("premium_activated", true)
            putString("codigo_licencia", codigo)
            apply()
        }

        delay(1500) // Pausa antes de navegar
    } else if (body.contains("Licencia ya utilizada")) {
        setActivationMessage(activationMessage, "Esta licencia ya ha sido utilizada")
        setLoading(loading, false)
        return
    } else {
        setActivationMessage(activationMessage, "Código de licencia inválido")
        setLoading(loading, false)
        return
    }

    // Navegar al Dashboard
    navController?.navigate("dashboard") {
        // Popping to route 0 inclusively clears the back stack, so Back cannot return to
        // activation.
        popUpTo(0) { inclusive = true }
    }
    setLoading(loading, false)
}
