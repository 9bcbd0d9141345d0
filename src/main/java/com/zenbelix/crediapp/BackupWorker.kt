/*
 * Runs a premium-only automatic backup under WorkManager: it zips the database, uploads it as a
 * multipart form to a backup server, and records when the last successful upload started. The
 * companion schedules a single delayed one-time request under the unique name WORK_NAME rather
 * than periodic work, and each successful run of doWork enqueues the next request itself, carrying
 * frequency, hour and minute forward as input data. A failure result ends this chain. A retry
 * result leaves rescheduling to a later attempt that succeeds. A separate test request uses
 * frequency "test", so it never reschedules.
 */
package com.zenbelix.crediapp

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.example.crediapp.utils.PremiumUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

class BackupWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {
    
    companion object {
        private const val TAG = "BackupWorker"
        /**
         * Unique-work name shared by scheduleBackup, cancelBackup and reprogramarSiguienteBackup.
         * Because they all use REPLACE or cancel, at most one automatic backup stays pending under
         * it.
         */
        const val WORK_NAME = "AutoBackupWork"
        
        // Programar backup con frecuencia específica
        fun scheduleBackup(
            context: Context,
            frequency: String,
            hour: Int = 22,
            minute: Int = 0
        ) {
            // Every failure inside is logged and swallowed, so callers get no signal that
            // scheduling failed.
            try {
                Log.d(TAG, "Programando backup ${frequency} a las ${hour}:${minute}")
                
                // Cancelar trabajo anterior si existe
                WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
                
                // Calcular delay hasta la próxima ejecución
                val calendar = Calendar.getInstance().apply {
                    // The first run targets the next occurrence of hour:minute whatever the
                    // frequency, and the interval is applied only when a run reschedules itself.
                    // Milliseconds are not cleared, so the target keeps the current millisecond.
                    timeInMillis = System.currentTimeMillis()
                    set(Calendar.HOUR_OF_DAY, hour)
                    set(Calendar.MINUTE, minute)
                    set(Calendar.SECOND, 0)
                    
                    // Si la hora ya pasó hoy, programar para mañana
                    if (timeInMillis <= System.currentTimeMillis()) {
                        // Example: called at 23:10 for 22:00 gives tomorrow at 22:00, a delay of
                        // about 22h50m. Called at 21:00, it keeps today at 22:00, a one-hour
                        // delay. An exactly equal time also moves to tomorrow.
                        add(Calendar.DAY_OF_MONTH, 1)
                    }
                }
                
                // Calcular delay inicial
                val initialDelay = calendar.timeInMillis - System.currentTimeMillis()
                
                // Configurar restricciones
                val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .setRequiresBatteryNotLow(true)
                    .build()
                
                // Crear trabajo único; se reprograma tras cada backup exitoso
                val workRequest = OneTimeWorkRequestBuilder<BackupWorker>()
                    .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
                    .setConstraints(constraints)
                    .setInputData(
                        workDataOf(
                            "frequency" to frequency,
                            "hour" to hour,
                            "minute" to minute
                        )
                    )
                    .build()
                
                // Programar el trabajo
                WorkManager.getInstance(context).enqueueUniqueWork(
                    WORK_NAME,
                    ExistingWorkPolicy.REPLACE,
                    workRequest
                )
                
                val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
                Log.d(TAG, "Backup programado para: ${sdf.format(Date(calendar.timeInMillis))}")
                
            } catch (e: Exception) {
                Log.e(TAG, "Error al programar backup: ${e.message}")
                e.printStackTrace()
            }
        }
        
        // Cancelar backup programado
        fun cancelBackup(context: Context) {
            try {
                // Reaches only work under WORK_NAME. Test requests from scheduleTestBackup are
                // enqueued without a name, so this call leaves them in place.
                WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
                Log.d(TAG, "Backup automático cancelado")
            } catch (e: Exception) {
                Log.e(TAG, "Error al cancelar backup: ${e.message}")
            }
        }
        
        // Programar backup de prueba (ejecutar en 2 minutos)
        fun scheduleTestBackup(context: Context) {
            try {
                Log.d(TAG, "Programando backup de prueba...")
                
                // Only a network connection is required here. There is no low-battery condition,
                // unlike the automatic schedule.
                val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
                
                val workRequest = OneTimeWorkRequestBuilder<BackupWorker>()
                    .setInitialDelay(2, TimeUnit.MINUTES)
                    .setConstraints(constraints)
                    .setInputData(
                        workDataOf(
                            "frequency" to "test",
                            "hour" to 0,
                            "minute" to 0
                        )
                    )
                    .build()
                
                // Plain enqueue instead of unique work: each call adds another independent
                // request, and none of them replaces the scheduled automatic backup.
                WorkManager.getInstance(context).enqueue(workRequest)
                Log.d(TAG, "Backup de prueba programado para 2 minutos")
                
            } catch (e: Exception) {
                Log.e(TAG, "Error al programar backup de prueba: ${e.message}")
            }
        }
    }
    
    /**
     * Runs on Dispatchers.IO because the upload below uses OkHttp's blocking execute.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Iniciando backup automático con WorkManager...")
            
            // Verificar si es premium
            if (!PremiumUtils.isPremium(applicationContext)) {
                Log.d(TAG, "Usuario no es premium, cancelando backup")
                // Returns failure rather than retry, and no successor is enqueued, so the
                // scheduled chain stops here until something schedules it again.
                return@withContext Result.failure()
            }
            
            // Realizar el backup
            val success = realizarBackupAutomatico()
            
            // Obtener información de la frecuencia para reprogramar
            val frequency = inputData.getString("frequency") ?: "none"
            val hour = inputData.getInt("hour", 22)
            val minute = inputData.getInt("minute", 0)
            
            // Si la frecuencia no es "none" ni "test" y el backup fue exitoso, reprogramar
            if (frequency != "none" && frequency != "test" && success) {
                reprogramarSiguienteBackup(frequency, hour, minute)
            }
            
            return@withContext if (success) Result.success() else Result.retry()
            
        } catch (e: Exception) {
            Log.e(TAG, "Error en backup automático: ${e.message}")
            e.printStackTrace()
            // A thrown exception ends the run with failure, not retry, so it also ends the chain.
            return@withContext Result.failure()
        }
    }
    
    /**
     * Returns true only when the server answers with a 2xx status. An empty license code, a
     * missing ZIP, a non-2xx reply or any exception gives false, which doWork turns into retry.
     */
    private suspend fun realizarBackupAutomatico(): Boolean {
        return try {
            // Generar nombre del archivo
            val now = Date()
            // The upload name takes the form <license>_yyyyMMdd_HHmmss.zip. The same `now` is
            // later stored as last_backup_time, so the saved time is when the backup started, not
            // when the upload finished.
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(now)
            var codigoLicencia = PremiumUtils.getCodigoLicencia(applicationContext)
            
            if (codigoLicencia.isEmpty()) {
                Log.e(TAG, "No hay código de licencia")
                return false
            }
            
            val nombreArchivo = "${codigoLicencia}_${timestamp}.zip"
            
            // Crear ZIP de la base de datos
            val zipFile = BackupUtils.crearZipDeBaseDeDatos(applicationContext)
            
            // let is inline, so the returns inside it leave realizarBackupAutomatico directly.
            // Control reaches the log below only when the ZIP is null or does not exist.
            zipFile?.let { archivo ->
                if (archivo.exists()) {
                    // Subir el archivo al servidor
                    val client = OkHttpClient()
                    
                    val mediaType = "application/zip".toMediaTypeOrNull()
                    val requestBody = MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("archivo", nombreArchivo, archivo.asRequestBody(mediaType))
                        .addFormDataPart("licencia", codigoLicencia)
                        .build()
                    
                    // The base URL comes from the JVM system property crediapp.server, with a
                    // built-in default when it is unset, and the endpoint path is appended.
                    val request = Request.Builder()
                        .url(System.getProperty("crediapp.server", "https://backup-server.example") + "/api/upload_backup.php")
                        .post(requestBody)
                        .build()
                    
                    // execute blocks this IO thread until the response arrives. Network errors
                    // throw and land in the catch, which returns false.
                    val response = client.newCall(request).execute()
                    // Only the status is read, so the body and its connection are released now.
                    response.close()
                    
                    // The status code stays readable after close. isSuccessful is true for codes
                    // 200 to 299.
                    if (response.isSuccessful) {
                        // Guardar timestamp del último backup
                        val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
                        val lastBackupTime = sdf.format(now)
                        
                        // This is the same "crediapp_prefs" file from which BootReceiver reads the
                        // schedule settings.
                        val sharedPrefs = applicationContext.getSharedPreferences("crediapp_prefs", Context.MODE_PRIVATE)
                        sharedPrefs.edit().putString("last_backup_time", lastBackupTime).apply()
                        
                        Log.d(TAG, "Backup completado exitosamente")
                        return true
                    } else {
                        Log.e(TAG, "Error al subir backup: ${response.code}")
                        return false
                    }
                }
            }
            
            Log.e(TAG, "Error al crear archivo ZIP")
            false
            
        } catch (e: Exception) {
            Log.e(TAG, "Error en backup: ${e.message}")
            e.printStackTrace()
            false
        }
    }
    
    /**
     * Enqueues the successor under the same unique name with REPLACE, using the same constraints
     * as scheduleBackup.
     */
    private fun reprogramarSiguienteBackup(
        frequency: String,
        hour: Int,
        minute: Int
    ) {
        try {
            // The base is today at hour:minute, not the previous target, and one interval is added
            // to it. Example: a daily 22:00 run finishing at 22:05 gives tomorrow at 22:00. A
            // retry that succeeds at 01:00 the next day gives that day's 22:00 plus one day.
            // Weekly adds seven days, monthly adds one calendar month, and any other frequency
            // adds nothing.
            val calendar = Calendar.getInstance().apply {
                timeInMillis = System.currentTimeMillis()
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
                set(Calendar.SECOND, 0)
                
                // Agregar el intervalo según la frecuencia
                when (frequency) {
                    "daily" -> add(Calendar.DAY_OF_MONTH, 1)
                    "weekly" -> add(Calendar.WEEK_OF_YEAR, 1)
                    "monthly" -> add(Calendar.MONTH, 1)
                }
            }
            
            val initialDelay = calendar.timeInMillis - System.currentTimeMillis()
            
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .build()
            
            val workRequest = OneTimeWorkRequestBuilder<BackupWorker>()
                .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .setInputData(
                    workDataOf(
                        "frequency" to frequency,
                        "hour" to hour,
                        "minute" to minute
                    )
                )
                .build()
            
            WorkManager.getInstance(applicationContext).enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                workRequest
            )
            
            val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
            Log.d(TAG, "Siguiente backup reprogramado para: ${sdf.format(Date(calendar.timeInMillis))}")
            
        } catch (e: Exception) {
            // Errors are only logged, so no successor is pending, yet doWork still returns
            // success.
            Log.e(TAG, "Error al reprogramar backup: ${e.message}")
        }
    }
}
