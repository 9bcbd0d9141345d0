/*
 * Listens on the given activity for the revocation broadcast that LicenseChecker sends, shows a
 * long toast and then runs the supplied callback. Nothing is received until register is called.
 * unregister tolerates repeated calls or calls without a prior register.
 */
package com.zenbelix.crediapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.widget.Toast
import androidx.activity.ComponentActivity

class LicenseStatusReceiver(
    private val activity: ComponentActivity,
    private val onLicenseRevoked: () -> Unit
) : BroadcastReceiver() {
    companion object {
        const val ACTION_LICENSE_REVOKED = "com.example.crediapp.LICENSE_REVOKED"
    }

    fun register() {
        val filter = IntentFilter(ACTION_LICENSE_REVOKED)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 a runtime receiver needs an export flag, and RECEIVER_NOT_EXPORTED
            // limits delivery to broadcasts from this app.
            activity.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            activity.registerReceiver(this, filter)
        }
    }

    fun unregister() {
        try {
            // unregisterReceiver throws when the receiver is not registered. The catch swallows
            // any exception, so a double unregister is harmless.
            activity.unregisterReceiver(this)
        } catch (e: Exception) {
            // Manejar el caso en que el receptor ya está desregistrado
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ACTION_LICENSE_REVOKED) {
            Toast.makeText(
                context,
                "La licencia premium ha sido revocada. La aplicación volverá a la versión gratuita.",
                Toast.LENGTH_LONG
            ).show()
            onLicenseRevoked()
        }
    }
}
