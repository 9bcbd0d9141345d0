/*
 * Checks manual backup and restore from the Admin screen, the automatic backup schedule and the
 * worker that runs it, and re-scheduling after a reboot. Uploads land in StubServer.backups, keyed
 * by licence, so each test can read or seed what the server holds. Schedules are checked in two
 * places: the unique work registered under BackupWorker.WORK_NAME, including its input data, and
 * the values kept in the app's shared preferences. The server rule wraps the activity rule, and a
 * test WorkManager is installed before each test body.
 */
package com.zenbelix.crediapp

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import com.example.crediapp.models.Cliente
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

@RunWith(AndroidJUnit4::class)
class BackupTest {
    private val servidor = ServidorDePrueba()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * outerRule(servidor).around(compose) starts the server before the activity launches and stops
     * it only after the activity rule has finished.
     */
    @get:Rule
    val reglas: RuleChain = RuleChain.outerRule(servidor).around(compose)

    /**
     * A getter rather than a stored value, so each use fetches the preferences from the current
     * context.
     */
    private val prefs get() = contexto.getSharedPreferences("crediapp_prefs", Context.MODE_PRIVATE)

    @Before
    fun workManagerDePrueba() {
        // Replaces the real WorkManager, so both the app's calls and these helpers reach one
        // instance whose enqueued work can be inspected.
        WorkManagerTestInitHelper.initializeTestWorkManager(contexto)
    }

    /**
     * get() blocks on the returned future. The tests expect exactly one entry under the unique
     * name, whether it is enqueued or cancelled.
     */
    private fun trabajoAutomatico(): List<WorkInfo> =
        WorkManager.getInstance(contexto).getWorkInfosForUniqueWork(BackupWorker.WORK_NAME).get()

    /**
     * WorkInfo carries no input data, so the input is read from WorkManager's own work-spec table
     * by the work's id. The !! fails the test if no spec is stored.
     */
    private fun entradaDelTrabajo(info: WorkInfo) =
        WorkManagerImpl.getInstance(contexto).workDatabase.workSpecDao().getWorkSpec(info.id.toString())!!.input

    private fun admin() {
        // The licence key LIC-1 is also the key under which StubServer stores the upload.
        activarPremiumEnPrueba("LIC-1")
        compose.irA("Admin")
    }

    private fun nombres() = conDb { obtenerClientes().map { it.nombre } }

    /** Restaurar backup, confirmed, until the screen says how it went. */
    private fun restaurar(mensaje: String) {
        compose.onNodeWithText("Restaurar backup").performClick()
        compose.onNodeWithText("Restaurar").performClick()
        compose.esperarTexto(mensaje)
    }

    @Test
    fun aBackupIsUploadedAndRestoredOverLaterChanges() {
        // Ana is stored before the backup is made, so she is part of the snapshot.
        conDb { agregarCliente(Cliente(nombre = "Ana Pérez"), true) }
        admin()
        compose.onNodeWithText("Crear backup").performClick()
        compose.onNodeWithText("Crear").performClick()
        // The screen shows "Último backup:" once the upload has finished, so waiting for it keeps
        // the server check below from racing the upload.
        compose.esperarTexto("Último backup:", substring = true)
        // The upload is a zip whose first entry is named crediapp.db.
        ZipInputStream(StubServer.backups.getValue("LIC-1").inputStream()).use {
            assertEquals("crediapp.db", it.nextEntry!!.name)
        }
        assertTrue(prefs.getString("last_backup_time", "")!!.isNotEmpty())

        // Bruno is added after the snapshot, so restoring has to drop him and leave only Ana.
        conDb { agregarCliente(Cliente(nombre = "Bruno Díaz"), true) }
        assertEquals(listOf("Ana Pérez", "Bruno Díaz"), nombres())
        restaurar("Datos restaurados exitosamente")
        assertEquals(listOf("Ana Pérez"), nombres())
    }

    @Test
    fun aBackupThatIsNotADatabaseLeavesTheDataAsItWas() {
        conDb { agregarCliente(Cliente(nombre = "Ana Pérez"), true) }
        // Seeds a zip with the expected entry name but content that is not an SQLite file; the
        // restore must report an error and leave the one stored client untouched.
        StubServer.backups["LIC-1"] = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use {
                it.putNextEntry(ZipEntry("crediapp.db"))
                it.write("esto no es una base de datos SQLite".repeat(200).toByteArray())
            }
        }.toByteArray()
        admin()
        restaurar("Error al restaurar los datos")
        assertEquals(listOf("Ana Pérez"), nombres())
    }

    @Test
    fun restoringWithNothingStoredSaysSo() {
        admin()
        // Nothing is seeded for LIC-1 in this test, so the server has no backup to return.
        restaurar("No se encontró un respaldo para esta licencia")
    }

    @Test
    fun aDailyScheduleIsEnqueuedAndStoredThenSwitchedOff() {
        admin()
        compose.onNodeWithText("Backup automático").performClick()
        // The time fields are found by their preset texts, 22 and 00, and replaced, which gives
        // 07:30.
        compose.onNodeWithText("22").performTextReplacement("07")
        compose.onNodeWithText("00").performTextReplacement("30")
        compose.onNodeWithText("Diario").performClick()
        compose.onNodeWithText("Backup automático: Diario a las 07:30").assertExists()
        val info = trabajoAutomatico().single()
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        val entrada = entradaDelTrabajo(info)
        // The -1 defaults make a missing key fail the comparison instead of passing by chance. The
        // same three values must also be in preferences, since those are what a reboot reads back.
        assertEquals(listOf("daily", 7, 30), listOf(entrada.getString("frequency"), entrada.getInt("hour", -1), entrada.getInt("minute", -1)))
        assertEquals(listOf("daily", 7, 30), listOf(prefs.getString("auto_backup_frequency", ""), prefs.getInt("backup_hour", -1), prefs.getInt("backup_minute", -1)))

        compose.onNodeWithText("Backup automático").performClick()
        // Switching off keeps the unique work entry but marks it CANCELLED, and stores "none" as
        // the frequency.
        compose.onNodeWithText("Desactivar backup automático").performClick()
        assertEquals(WorkInfo.State.CANCELLED, trabajoAutomatico().single().state)
        assertEquals("none", prefs.getString("auto_backup_frequency", ""))
    }

    @Test
    fun theWorkerNeedsPremiumThenUploadsAndSchedulesTheNextRun() {
        val datos = workDataOf("frequency" to "weekly", "hour" to 6, "minute" to 15)
        // A lambda, so each call builds a fresh worker with the same weekly 06:15 input.
        val worker = { TestListenableWorkerBuilder<BackupWorker>(contexto).setInputData(datos).build() }
        // Without premium the worker has to fail and upload nothing.
        assertEquals(ListenableWorker.Result.failure(), runBlocking { worker().doWork() })
        assertTrue(StubServer.backups.isEmpty())

        conDb { agregarCliente(Cliente(nombre = "Ana Pérez")) }
        // With licence LIC-2 the worker succeeds, the upload appears under that key, the backup
        // time is stored and a next run is enqueued that keeps the weekly frequency.
        activarPremiumEnPrueba("LIC-2")
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker().doWork() })
        assertTrue(StubServer.backups.containsKey("LIC-2"))
        assertTrue(prefs.getString("last_backup_time", "")!!.isNotEmpty())
        val siguiente = trabajoAutomatico().single()
        assertEquals(WorkInfo.State.ENQUEUED, siguiente.state)
        assertEquals("weekly", entradaDelTrabajo(siguiente).getString("frequency"))
    }

    @Test
    fun afterARebootTheStoredScheduleIsEnqueuedAgainUnlessItIsNone() {
        // commit() writes synchronously, so the boot receiver sees the value as soon as it runs.
        prefs.edit().putString("auto_backup_frequency", "none").commit()
        contexto.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Under Robolectric the broadcast is delivered only when the main looper runs its queued
        // work, which idle() does.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(trabajoAutomatico().isEmpty())

        // With a monthly schedule at 05:45 stored, the boot has to enqueue one work item whose
        // input carries those three values.
        prefs.edit().putString("auto_backup_frequency", "monthly").putInt("backup_hour", 5).putInt("backup_minute", 45).commit()
        contexto.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        val entrada = entradaDelTrabajo(trabajoAutomatico().single())
        assertEquals(listOf("monthly", 5, 45), listOf(entrada.getString("frequency"), entrada.getInt("hour", -1), entrada.getInt("minute", -1)))
    }
}
