/*
 * Closes the database when the Compose effect that returns this result is disposed, and logs
 * either success or the exception instead of letting it propagate.
 */
package com.zenbelix.crediapp

import android.util.Log
import androidx.compose.runtime.DisposableEffectResult
import com.example.crediapp.database.DatabaseManager

internal class CloseDatabaseOnDispose(private val dbManager: DatabaseManager) : DisposableEffectResult {
    override fun dispose() {
        try {
            dbManager.close()
            Log.d("CreditosScreen", "Base de datos cerrada correctamente")
        } catch (e: Exception) {
            Log.e("CreditosScreen", "Error al cerrar la base de datos", e)
        }
    }
}
