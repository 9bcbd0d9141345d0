/*
 * Periodically re-checks a stored premium license against a remote server and, when the server
 * reports it inactive, clears the local premium flag and broadcasts a revocation.
 * startPeriodicCheck runs one check at once, then schedules a main-thread Runnable that repeats
 * every 10 seconds while the shared isChecking flag stays true. stopPeriodicCheck clears that flag
 * and drops pending handler work. Each check reads the license from shared preferences, sends an
 * asynchronous HTTP GET, and hands back to the main handler before it writes preferences and
 * broadcasts.
 */
package com.zenbelix.crediapp

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.IOException
import java.net.URLEncoder
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class LicenseChecker {
    companion object {
        private const val TAG = "LicenseChecker"
        private const val CHECK_INTERVAL = 10000L // 10 segundos
        /**
         * Shared main-looper handler. Because stopPeriodicCheck clears all of its callbacks, a
         * posted revocation that has not run yet is dropped as well.
         */
        private val handler = Handler(Looper.getMainLooper())
        private val client = OkHttpClient()
        /**
         * Guards against double scheduling: a second start call while checking returns at once, so
         * only one Runnable loop exists.
         */
        private var isChecking = false

        fun startPeriodicCheck(context: Context) {
            if (isChecking) return
            isChecking = true

            Log.d(TAG, "Iniciando verificación periódica de licencia")

            // Verificación inicial
            checkLicense(context)

            // Programar verificaciones periódicas
            handler.postDelayed(object : Runnable {
                override fun run() {
                    if (isChecking) {
                        checkLicense(context)
                        // The Runnable reposts itself only after it checks the flag, so once stop
                        // is called the chain ends even if one run was already dequeued.
                        handler.postDelayed(this, CHECK_INTERVAL)
                    }
                }
            }, CHECK_INTERVAL)
        }

        fun stopPeriodicCheck() {
            isChecking = false
            handler.removeCallbacksAndMessages(null)
            Log.d(TAG, "Verificación periódica de licencia detenida")
        }

        private fun checkLicense(context: Context) {
            Log.d(TAG, "Verificando estado de licencia...")
            
            val prefs = context.getSharedPreferences("crediapp_prefs", Context.MODE_PRIVATE)
            val isPremiumActivated = prefs.getBoolean("premium_activated", false)
            val licenseCode = prefs.getString("codigo_licencia", "")

            // Skips the network call when premium is off or the code is null or empty, and no
            // broadcast is sent in that case.
            if (!isPremiumActivated || licenseCode.isNullOrEmpty()) {
                Log.d(TAG, "No hay licencia activa que verificar")
                return
            }

            // The code is URL-encoded so that characters such as & or spaces cannot break the
            // query string.
            val url = System.getProperty("crediapp.server", "https://licencias.example") +
                "/activate/verificar_estado.php?codigo=" +
                URLEncoder.encode(licenseCode, "UTF-8")
            val request = Request.Builder()
                .url(url)
                .get()
                .build()

            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e(TAG, "Error de red al verificar licencia: ${e.message}")
                }

                // Runs on an OkHttp background thread. A missing "activa" key or a non-JSON body
                // throws and is only logged, which leaves premium unchanged.
                override fun onResponse(call: Call, response: Response) {
                    try {
                        val responseBody = response.body?.string()
                        Log.d(TAG, "Respuesta del servidor: $responseBody")
                        
                        if (responseBody != null) {
                            val jsonResponse = JSONObject(responseBody)
                            val isActive = jsonResponse.getBoolean("activa")

                            if (!isActive) {
                                Log.w(TAG, "¡Licencia revocada! Desactivando premium...")
                                // Licencia revocada, volver a versión gratuita
                                handler.post {
                                    prefs.edit().putBoolean("premium_activated", false).apply()
                                    notifyLicenseRevoked(context)
                                }
                            } else {
                                Log.d(TAG, "Licencia activa confirmada")
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error al procesar respuesta: ${e.message}")
                    }
                }
            })
        }

        private fun notifyLicenseRevoked(context: Context) {
            // This action string must equal LicenseStatusReceiver.ACTION_LICENSE_REVOKED for that
            // receiver to react.
            val intent = Intent("com.example.crediapp.LICENSE_REVOKED")
            context.sendBroadcast(intent)
        }
    }
}
