package com.example.crediapp.utils

import android.content.Context
import android.util.Log

/**
 * All values live in one private preferences file, reopened by name on each call.
 */
object PremiumUtils {

    private const val PREFS_NAME = "crediapp_prefs"
    private const val KEY_PREMIUM_ACTIVATED = "premium_activated"
    private const val KEY_CODIGO_LICENCIA = "codigo_licencia"
    private const val KEY_LAST_BACKUP = "last_backup_time"

    /**
     * Returns false until setPremium has stored a value.
     */
    fun isPremium(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val premiumStatus = prefs.getBoolean(KEY_PREMIUM_ACTIVATED, false)

        // Mensaje de depuración para verificar el estado premium
        Log.d("PremiumUtils", "isPremium: $premiumStatus")

        return premiumStatus
    }

    fun setPremium(context: Context, isPremium: Boolean) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply() updates the in-memory value at once and writes to disk in the background.
        prefs.edit().putBoolean(KEY_PREMIUM_ACTIVATED, isPremium).apply()

        // Mensaje de depuración para verificar el cambio de estado
        Log.d("PremiumUtils", "setPremium: $isPremium")
    }

    /**
     * Empty when no code was stored; the log shows only whether one exists, never the code.
     */
    fun getCodigoLicencia(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val licencia = prefs.getString(KEY_CODIGO_LICENCIA, "") ?: ""

        // Mensaje de depuración para verificar el código de licencia
        Log.d("PremiumUtils", "getCodigoLicencia: ${licencia.isNotEmpty()}")

        return licencia
    }

    fun setCodigoLicencia(context: Context, licencia: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_CODIGO_LICENCIA, licencia).apply()

        // Mensaje de depuración para verificar la configuración del código de licencia
        Log.d("PremiumUtils", "setCodigoLicencia: ${licencia.isNotEmpty()}")
    }
    // 🔹 Obtener la última vez que se hizo un backup
    fun getLastBackupTime(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // An empty string means no backup time has been saved.
        return prefs.getString(KEY_LAST_BACKUP, "") ?: ""
    }

    // 🔹 Guardar la fecha del último backup realizado
    fun setLastBackupTime(context: Context, time: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_LAST_BACKUP, time).apply()
    }

    // 🔹 Obtener mensajes personalizados según cantidad de registros
    fun getMensajeLimiteClientes(context: Context, clientesCreados: Int): String {
        // The limit 3 is fixed in the text: 2 gives "Límite de clientes: 2/3".
        return "Límite de clientes: $clientesCreados/3\nAdquiere la versión premium para crear clientes ilimitados"
    }

    fun getMensajeLimiteCreditos(context: Context, creditosCreados: Int): String {
        // The count is shown, not checked: 11 still gives "11/10".
        return "Límite de créditos: $creditosCreados/10\nAdquiere la versión premium para crear créditos ilimitados"
    }
}
