/*
 * Moves the app's SQLite database, crediapp.db, between the device and a backup server as a zip
 * archive keyed by the user's license code. The database is zipped into the cache or a named
 * external file, then posted to the server. The server can be asked whether a copy exists. A
 * downloaded copy can be written back over the local database. On restore, the current file is
 * first copied aside, so a written file that fails to open read-only can be rolled back. Network
 * calls use OkHttp's blocking execute(), so they hold the calling thread until the server answers,
 * and each call builds its own OkHttpClient.
 */
package com.zenbelix.crediapp

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.example.crediapp.utils.PremiumUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

object BackupUtils {
    /**
     * Writes the database into a single-entry archive named backup.zip in the cache directory,
     * replacing any earlier one. Returns null when the database file does not exist yet or any I/O
     * step throws.
     */
    fun crearZipDeBaseDeDatos(context: Context): File? {
        return try {
            val dbFile = context.getDatabasePath("crediapp.db")
            if (!dbFile.exists()) return null

            val zipFile = File(context.cacheDir, "backup.zip")
            // Closing the stream, which use does when the block ends, writes the zip's central
            // directory, so the returned file is only a complete archive after this block.
            ZipOutputStream(FileOutputStream(zipFile)).use { zos ->
                val entry = ZipEntry(dbFile.name)
                // The entry takes the database file's own name, crediapp.db, which is the exact
                // name restaurarDesdeZip matches when restoring.
                zos.putNextEntry(entry)
                FileInputStream(dbFile).use { fis ->
                    fis.copyTo(zos)
                }
                zos.closeEntry()
            }
            zipFile
        } catch (e: Exception) {
            Log.e("BackupUtils", "Error al crear zip: ${e.message}")
            null
        }
    }

    /**
     * Writes to a caller-chosen file name inside a "respaldos" folder in the app's external files
     * directory. Unlike the one-argument version it does not check that the database exists; a
     * missing file makes FileInputStream throw, the catch deletes the output and null is returned.
     */
    fun crearZipDeBaseDeDatos(context: Context, fileName: String): File? {
        val dbFile = context.getDatabasePath("crediapp.db")
        val backupDir = File(context.getExternalFilesDir(null), "respaldos")
        if (!backupDir.exists()) backupDir.mkdir()
        val zipFile = File(backupDir, fileName)

        try {
            ZipOutputStream(FileOutputStream(zipFile)).use { zipOut ->
                val zipEntry = ZipEntry(dbFile.name)
                zipOut.putNextEntry(zipEntry)
                FileInputStream(dbFile).use { fis -> fis.copyTo(zipOut) }
                zipOut.closeEntry()
            }
            return zipFile
        } catch (e: Exception) {
            e.printStackTrace()
            // No truncated archive is left in the folder.
            zipFile.delete()
        }
        return null
    }

    /**
     * Posts the archive as a multipart form with the license in field "licencia" and the zip in
     * part "archivo". An empty license returns false without any network call.
     */
    fun subirBackupAlServidor(context: Context, archivoZip: File): Boolean {
        return try {
            val licencia = PremiumUtils.getCodigoLicencia(context)
            if (licencia.isEmpty()) return false

            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("licencia", licencia)
                .addFormDataPart("archivo", archivoZip.name,
                    archivoZip.asRequestBody("application/zip".toMediaTypeOrNull()))
                .build()

            // The server base comes from the crediapp.server system property when it is set,
            // otherwise from the built-in default, and the endpoint path is appended to it.
            val request = Request.Builder()
                .url(System.getProperty("crediapp.server", "https://backups.example") + "/api/upload_backup.php")
                .post(requestBody)
                .build()

            val client = OkHttpClient()
            // Only a 2xx status gives true; use closes the response after the status is read, and
            // a connection failure throws into the catch and returns false.
            client.newCall(request).execute().use { response -> response.isSuccessful }
        } catch (e: Exception) {
            Log.e("BackupUtils", "Error al subir respaldo: ${e.message}")
            false
        }
    }

    /**
     * Returns true only when the trimmed response body equals "exists" exactly: "exists\n" passes,
     * but "EXISTS" or "yes" do not.
     */
    fun verificarBackupEnServidor(context: Context): Boolean {
        return try {
            val licencia = PremiumUtils.getCodigoLicencia(context)
            if (licencia.isEmpty()) return false

            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("action", "check")
                .addFormDataPart("licencia", licencia)
                .build()

            val request = Request.Builder()
                .url(System.getProperty("crediapp.server", "https://backups.example") + "/api/check_backup.php")
                .post(requestBody)
                .build()

            val client = OkHttpClient()
            val response = client.newCall(request).execute()
            
            if (!response.isSuccessful) {
                Log.e("BackupUtils", "Error HTTP: ${response.code}")
                response.close()
                return false
            }
            
            // string() reads the whole body into memory. A null body compares null with "exists",
            // which gives false.
            val responseBody = response.body?.string()
            Log.d("BackupUtils", "Respuesta del servidor: $responseBody")
            responseBody?.trim() == "exists"
        } catch (e: Exception) {
            Log.e("BackupUtils", "Error al verificar backup: ${e.message}")
            false
        }
    }

    /**
     * Downloads the archive for this license into the cache, hands it to restaurarDesdeZip, then
     * deletes the temporary file. Every failure path, including an HTTP error, is reported as
     * false rather than thrown.
     */
    fun restaurarBackupDesdeServidor(context: Context): Boolean {
        return try {
            val licencia = PremiumUtils.getCodigoLicencia(context)
            if (licencia.isEmpty()) {
                Log.e("BackupUtils", "Licencia vacía")
                return false
            }

            Log.d("BackupUtils", "Iniciando restauración")

            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("action", "download")
                .addFormDataPart("licencia", licencia)
                .build()

            val request = Request.Builder()
                .url(System.getProperty("crediapp.server", "https://backups.example") + "/api/download_backup.php")
                .post(requestBody)
                .build()

            val client = OkHttpClient()
            val response = client.newCall(request).execute()

            if (!response.isSuccessful) {
                Log.e("BackupUtils", "Error al descargar backup: ${response.code} - ${response.message}")
                response.close()
                return false
            }

            val responseBody = response.body
            if (responseBody == null) {
                Log.e("BackupUtils", "Respuesta vacía del servidor")
                return false
            }

            // The fixed name means each download overwrites the previous temporary archive.
            val tempZipFile = File(context.cacheDir, "temp_backup.zip")
            Log.d("BackupUtils", "Guardando archivo temporal en: ${tempZipFile.absolutePath}")
            
            // Guardar el archivo ZIP descargado
            tempZipFile.outputStream().use { outputStream ->
                responseBody.byteStream().use { inputStream ->
                    inputStream.copyTo(outputStream)
                }
            }

            Log.d("BackupUtils", "Archivo temporal guardado, tamaño: ${tempZipFile.length()} bytes")

            // Restaurar la base de datos desde el ZIP
            val resultado = restaurarDesdeZip(context, tempZipFile)

            // Limpiar el archivo temporal
            tempZipFile.delete()

            Log.d("BackupUtils", "Restauración completada: $resultado")
            resultado

        } catch (e: Exception) {
            Log.e("BackupUtils", "Error al restaurar backup: ${e.message}")
            e.printStackTrace()
            false
        }
    }

    /**
     * Scans the archive for an entry named exactly crediapp.db. The first match overwrites the
     * database file and ends the method, and other entries are skipped. Any exception, including
     * one rethrown after rollback, is logged and turned into false.
     */
    private fun restaurarDesdeZip(context: Context, zipFile: File): Boolean {
        return try {
            val dbName = "crediapp.db"
            val dbFile = context.getDatabasePath(dbName)
            
            Log.d("BackupUtils", "Ruta de la base de datos: ${dbFile.absolutePath}")
            Log.d("BackupUtils", "Base de datos existe antes de restaurar: ${dbFile.exists()}")
            
            // One ZipInputStream serves both the entry scan and the copy, so after nextEntry the
            // stream reads only the current entry's bytes.
            ZipInputStream(FileInputStream(zipFile)).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    Log.d("BackupUtils", "Encontrada entrada en ZIP: ${entry.name}")
                    
                    if (entry.name == dbName) {
                        // Crear una copia de seguridad de la base de datos actual
                        val backupFile = File(context.cacheDir, "crediapp_backup_before_restore.db")
                        // The pre-restore copy is only made when a database already exists.
                        // overwrite = true replaces a copy left by an earlier restore.
                        if (dbFile.exists()) {
                            Log.d("BackupUtils", "Creando backup de seguridad en: ${backupFile.absolutePath}")
                            dbFile.copyTo(backupFile, overwrite = true)
                        }

                        try {
                            // Liberar la memoria que SQLite no necesita
                            SQLiteDatabase.releaseMemory()
                            
                            // Asegurarnos de que el directorio padre existe
                            dbFile.parentFile?.mkdirs()
                            
                            // Restaurar el archivo de la base de datos
                            FileOutputStream(dbFile).use { fos ->
                                zis.copyTo(fos)
                            }
                            
                            Log.d("BackupUtils", "Base de datos restaurada exitosamente")
                            Log.d("BackupUtils", "Tamaño del archivo restaurado: ${dbFile.length()} bytes")
                            Log.d("BackupUtils", "Base de datos existe después de restaurar: ${dbFile.exists()}")
                            
                            // Verificar que podemos abrir la base de datos
                            try {
                                // A file SQLite cannot open or read ends in the catch below, which
                                // puts the pre-restore copy back, and the restore returns false.
                                SQLiteDatabase.openDatabase(dbFile.absolutePath, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                                    Log.d("BackupUtils", "Base de datos se puede abrir correctamente")
                                    Log.d("BackupUtils", "Versión de la base de datos: ${db.version}")
                                }
                            } catch (e: Exception) {
                                Log.e("BackupUtils", "Error al abrir la base de datos restaurada: ${e.message}")
                                throw e
                            }
                            
                            // Returning here exits both the loop and the use block; use still
                            // closes the zip stream first.
                            return true
                        } catch (e: Exception) {
                            Log.e("BackupUtils", "Error al restaurar base de datos: ${e.message}")
                            e.printStackTrace()
                            
                            // Restaurar el backup de seguridad
                            if (backupFile.exists()) {
                                Log.d("BackupUtils", "Restaurando backup de seguridad")
                                // Puts back the database as it was before this restore, undoing a
                                // partial or unreadable write.
                                backupFile.copyTo(dbFile, overwrite = true)
                            }
                            
                            // Rethrown so the outer catch logs it and returns false; the safety
                            // copy stays in the cache.
                            throw e
                        }
                    }
                    // nextEntry closes the current entry before moving to the next one.
                    entry = zis.nextEntry
                }
            }
            // Reached when no entry matched. For example, an archive whose only entry is
            // "data/crediapp.db" fails here, because the name includes the folder.
            Log.e("BackupUtils", "No se encontró ninguna entrada válida en el ZIP")
            false
        } catch (e: Exception) {
            Log.e("BackupUtils", "Error al descomprimir: ${e.message}")
            e.printStackTrace()
            false
        }
    }
    
}
