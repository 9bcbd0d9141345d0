/*
 * Closes the given DatabaseManager when a Compose DisposableEffect is disposed, and logs whether
 * closing succeeded or failed.
 */
package com.zenbelix.crediapp

import android.util.Log
import androidx.compose.runtime.DisposableEffectResult
import com.example.crediapp.database.DatabaseManager

class DatabaseCloser(private val dbManager: DatabaseManager) : DisposableEffectResult {
    override fun dispose() {
        try {
            dbManager.close()
            Log.d("ClientesScreen", "Base de datos cerrada correctamente")
        } catch (e: Exception) {
            // Exceptions from close are logged here and not rethrown, so a failed close does not
            // propagate out of dispose.
            Log.e("ClientesScreen", "Error al cerrar la base de datos", e)
        }
    }
}
