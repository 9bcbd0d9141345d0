/*
 * Turns loading off and shows a network-error message built from the exception's text, which reads
 * "null" when there is none.
 */
package com.zenbelix.crediapp

import androidx.compose.runtime.MutableState
import java.io.IOException

/**
 * Handle network failure
 */
fun handleNetworkFailure(
    e: IOException,
    loading: MutableState<Boolean>,
    activationMessage: MutableState<String>,
) {
    loading.value = false
    activationMessage.value = "Error de red: ${e.message}"
}
