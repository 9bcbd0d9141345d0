/*
 * Applies an activation result. On failure it shows the message and passes false to setLoading. On
 * success it marks activation, shows the message and stores the premium flag and licence code. It
 * then waits 1500 ms and navigates to dashboard, popping the whole back stack.
 */
package com.zenbelix.crediapp

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.core.content.edit
import androidx.navigation.NavController
import kotlinx.coroutines.delay

suspend fun handleLicenseResponse(
    success: Boolean,
    mensaje: String,
    sharedPreferences: SharedPreferences,
    codigo: String,
    navController: NavController?,
    isActivated: MutableState<Boolean>,
    activationMessage: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    if (success) {
        setIsActivated(isActivated, true)
        setActivationMessage(activationMessage, mensaje)
        sharedPreferences.edit {
            putBoolean("premium_activated", true)
                .putString("codigo_licencia", codigo)
        }
        delay(1500)

    } else {
        setActivationMessage(activationMessage, mensaje)
        setLoading(loading, false)
        return
    }
    // A null navController skips navigation, but loading is still turned off below.
    navController?.navigate("dashboard") {
        popUpTo(0) { inclusive = true }
    }

    setLoading(loading, false)
}
