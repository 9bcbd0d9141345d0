/*
 * When the device finishes booting, it reads the saved auto-backup frequency and time from
 * "crediapp_prefs" and hands them to BackupSchedulerV2.scheduleBackup. If the frequency is "none",
 * it does nothing.
 */
package com.zenbelix.crediapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class BootReceiver : BroadcastReceiver() {
    private val TAG = "BootReceiver"
    
    override fun onReceive(context: Context, intent: Intent) {
        // Every other broadcast action is ignored.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            Log.d(TAG, "Dispositivo reiniciado, restaurando backups automáticos...")
            
            // Obtener la configuración guardada
            val sharedPrefs = context.getSharedPreferences(
                "crediapp_prefs", 
                Context.MODE_PRIVATE
            )
            
            // The elvis operator covers a key stored with a null value, which getString can return
            // despite the default.
            val frequency = sharedPrefs.getString("auto_backup_frequency", "none") ?: "none"
            
            if (frequency != "none") {
                val hour = sharedPrefs.getInt("backup_hour", 22)
                val minute = sharedPrefs.getInt("backup_minute", 0)
                
                // Reprogramar el backup con WorkManager
                BackupSchedulerV2.scheduleBackup(context, frequency, hour, minute)
                
                // Both values are zero-padded for the log, so hour 7 and minute 5 print as 07:05.
                Log.d(TAG, "Backup automático reprogramado con WorkManager: $frequency a las ${String.format("%02d:%02d", hour, minute)}")
            }
        }
    }
}
