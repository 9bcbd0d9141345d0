package com.zenbelix.crediapp

import android.content.Context
import android.util.Log

/**
 * Clase de utilidad para programar backups automáticos usando BackupWorker
 */
object BackupSchedulerV2 {
    
    private const val TAG = "BackupSchedulerV2"
    
    /**
     * Programa un backup automático según la frecuencia especificada
     * @param context Contexto de la aplicación
     * @param frequency Frecuencia del backup
     * @param hour Hora del día (0-23) para el backup (por defecto: 22)
     * @param minute Minuto del backup (0-59) (por defecto: 0)
     */
    @JvmOverloads
    fun scheduleBackup(context: Context, frequency: String, hour: Int = 22, minute: Int = 0) {
        // Any failure is logged and swallowed, so callers never see an exception and cannot tell
        // whether scheduling worked.
        try {
            // Zero-padded for the log only, e.g. hour 7 and minute 5 give "07:05". The raw
            // integers are what gets passed on.
            val timeFormatted = String.format("%02d:%02d", hour, minute)
            Log.d(TAG, "Programando backup $frequency a las $timeFormatted")
            
            BackupWorker.scheduleBackup(context, frequency, hour, minute)
            
            Log.d(TAG, "Backup programado exitosamente")
        } catch (e: Exception) {
            Log.e(TAG, "Error al programar backup: ${e.message}")
            e.printStackTrace()
        }
    }
    
    /**
     * Cancela cualquier backup programado
     * @param context Contexto de la aplicación
     */
    fun cancelBackup(context: Context) {
        // Like scheduleBackup, errors end here as a log line and are not rethrown.
        try {
            BackupWorker.cancelBackup(context)
            Log.d(TAG, "Backup cancelado exitosamente")
        } catch (e: Exception) {
            Log.e(TAG, "Error al cancelar backup: ${e.message}")
        }
    }
    
    /**
     * Programa un backup de prueba para probar el sistema
     * @param context Contexto de la aplicación
     */
    fun scheduleTestBackup(context: Context) {
        try {
            BackupWorker.scheduleTestBackup(context)
            Log.d(TAG, "Backup de prueba programado")
        } catch (e: Exception) {
            Log.e(TAG, "Error al programar backup de prueba: ${e.message}")
        }
    }
}
