/*
 * Builds a Compose text button that starts a backup when tapped. On tap it passes false to
 * setShowBackupDialog and true to setIsProcessing, then builds a file name and a readable
 * timestamp from the same moment. It hands both to runBackup on an IO coroutine. runBackup calls
 * BackupUtils off the main thread, then switches to Dispatchers.Main to record the outcome in the
 * shared state holders and preferences, so the isProcessing set here is turned off there.
 */
package com.zenbelix.crediapp

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BackupButton(
    private val sharedPreferences: SharedPreferences,
    private val context: Context,
    private val showBackupDialog: MutableState<Boolean>,
    private val isProcessing: MutableState<Boolean>,
    private val statusMessage: MutableState<String>,
    private val lastBackupTime: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                setShowBackupDialog(showBackupDialog, false)
                setIsProcessing(isProcessing, true)
                val sdf = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                val now = Date()
                val codigoLicencia = sharedPreferences.getString("codigo_licencia", "") ?: ""
                val fileName = "${codigoLicencia}_${sdf.format(now)}.zip"
                // Obtener fecha y hora legibles
                val fechaHora = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(now)
                CoroutineScope(Dispatchers.IO).launch {
                    runBackup(
                        context = context,
                        fileName = fileName,
                        codigoLicencia = codigoLicencia,
                        fechaHora = fechaHora,
                        sharedPreferences = sharedPreferences,
                        statusMessage = statusMessage,
                        lastBackupTime = lastBackupTime,
                        isProcessing = isProcessing
                    )
                }
            },
            content = { Text("Crear") }
        )
    }
}

/**
 * Zips the database under fileName and uploads it. On success the backup time is stored and shown;
 * either way a status message is shown and processing ends, on the main thread.
 */
suspend fun runBackup(
    context: Context,
    fileName: String,
    codigoLicencia: String,
    fechaHora: String,
    sharedPreferences: SharedPreferences,
    statusMessage: MutableState<String>,
    lastBackupTime: MutableState<String>,
    isProcessing: MutableState<Boolean>
) {
    val zip = BackupUtils.crearZipDeBaseDeDatos(context, fileName)
    // The upload call is made only when the zip call returned non-null, and a null zip counts as a
    // failed backup.
    val subido = zip != null && BackupUtils.subirBackupAlServidor(context, zip)
    withContext(Dispatchers.Main) {
        if (subido) {
            // apply writes in the background, and the time is stored under last_backup_time as
            // well as shown through lastBackupTime.
            sharedPreferences.edit().putString("last_backup_time", fechaHora).apply()
            lastBackupTime.value = fechaHora
            setStatusMessage(statusMessage, "Backup creado exitosamente")
        } else {
            setStatusMessage(statusMessage, "Error al crear el backup")
        }
        // This runs after both branches, so a completed attempt always ends processing.
        setIsProcessing(isProcessing, false)
    }
}
