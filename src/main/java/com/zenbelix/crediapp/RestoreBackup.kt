/*
 * Checks the server for a backup and restores it. Every path reports through statusMessage and
 * passes false to setIsProcessing, with all UI updates on Dispatchers.Main. A successful restore
 * waits 1500 ms, then navigates to dashboard with the back stack cleared.
 */
package com.zenbelix.crediapp

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun restoreBackup(
    context: Context,
    navController: NavController?,
    statusMessage: MutableState<String>,
    isProcessing: MutableState<Boolean>,
) {
    // Any exception from the check or the restore is caught here, so processing still ends and the
    // exception text is shown.
    try {
        val backupExiste = BackupUtils.verificarBackupEnServidor(context)
        if (backupExiste) {
            val success = BackupUtils.restaurarBackupDesdeServidor(context)
            withContext(Dispatchers.Main) {
                if (success) {
                    setStatusMessage(statusMessage, "Datos restaurados exitosamente")
                    // delay suspends without blocking the main thread while the success message is
                    // shown.
                    delay(1500)
                } else {
                    setStatusMessage(statusMessage, "Error al restaurar los datos")
                    setIsProcessing(isProcessing, false)
                    // This leaves only the main-thread block, which skips navigation.
                    return@withContext
                }
                navController?.navigate("dashboard") {
                    popUpTo(0) { inclusive = true }
                }
                setIsProcessing(isProcessing, false)
            }
        } else {
            withContext(Dispatchers.Main) {
                setStatusMessage(statusMessage, "No se encontró un respaldo para esta licencia")
                setIsProcessing(isProcessing, false)
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            setStatusMessage(statusMessage, "Error: ${e.message}")
            setIsProcessing(isProcessing, false)
        }
    }
}
