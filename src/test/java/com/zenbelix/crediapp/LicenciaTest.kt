/*
 * Drives the premium-activation form in MainActivity through Compose and checks both what reaches
 * the in-process stub licence server and what the app keeps afterwards. ServidorDePrueba empties
 * StubServer.requests before each test, so every assertion on requests sees only that test's
 * traffic. PremiumUtils gives the stored premium state, and the screen text shows what the user
 * sees.
 */
package com.zenbelix.crediapp

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.crediapp.utils.PremiumUtils
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

@RunWith(AndroidJUnit4::class)
class LicenciaTest {
    private val servidor = ServidorDePrueba()
    private val composeRule = createAndroidComposeRule<MainActivity>()

    /**
     * The server rule is outer, so the stub is running and crediapp.server is set before
     * composeRule launches MainActivity, and both are torn down only after the activity is gone.
     */
    @get:Rule
    val reglas: RuleChain = RuleChain.outerRule(servidor).around(composeRule)
    private val compose get() = composeRule

    /**
     * performTextInput appends to a field, so this expects empty fields; each test calls it once,
     * on a freshly launched activity.
     */
    private fun formulario(nombre: String, telefono: String, correo: String, codigo: String) {
        compose.irA("Admin")
        compose.onNodeWithText("Activar Premium").performClick()
        compose.onNodeWithText("Nombre").performTextInput(nombre)
        compose.onNodeWithText("Teléfono").performTextInput(telefono)
        compose.onNodeWithText("Correo electrónico").performTextInput(correo)
        compose.onNodeWithText("Código de licencia").performTextInput(codigo)
    }

    @Test
    fun anActivationReachesTheLicenceServerAndItsRefusalKeepsTheFreeVersion() {
        formulario("Ana Pérez", "3001234567", "ana@correo.co", "ABC-123")
        compose.onNodeWithText("Activar").performClick()
        compose.esperarTexto("Código de licencia no válido")
        // single() fails on zero requests or on more than one, so this also proves the app made
        // exactly one call.
        val enviado = StubServer.requests.single()
        assertEquals("/activar/activar.php", enviado["path"])
        assertEquals("Ana Pérez", enviado["nombre"])
        assertEquals("3001234567", enviado["telefono"])
        assertEquals("ana@correo.co", enviado["correo"])
        assertEquals("ABC-123", enviado["codigo"])
        assertTrue(enviado["dispositivo"]!!.startsWith("android-"))
        // The stub refuses every code, so the stored premium flag must stay false.
        assertFalse(PremiumUtils.isPremium(contexto))
        // After a refusal the form stays open: its toggle reads "Ocultar formulario" rather than
        // "Activar Premium".
        compose.onNodeWithText("Activar Premium").assertDoesNotExist()
        compose.onNodeWithText("Ocultar formulario").assertExists()
    }

    @Test
    fun eachInvalidFieldShowsItsOwnMessageAndSendsNothing() {
        // The licence code is left empty first, to get the all-fields-required message before the
        // per-field checks.
        formulario("Ana Pérez", "3001234567", "ana@correo.co", "")
        compose.onNodeWithText("Activar").performClick()
        compose.onNodeWithText("Todos los campos son obligatorios.").assertExists()
        // The code is filled in now so that, in each case below, only the field under test is
        // invalid.
        compose.onNodeWithText("Código de licencia").performTextInput("ABC-123")
        val casos = listOf(
            Triple("Nombre", "Ana 2", "Nombre inválido. Solo letras y espacios."),
            Triple("Teléfono", "300ABC4567", "Teléfono inválido. Solo números."),
            Triple("Correo electrónico", "ana@", "Correo electrónico inválido.")
        )
        val validos = mapOf("Nombre" to "Ana Pérez", "Teléfono" to "3001234567", "Correo electrónico" to "ana@correo.co")
        for ((campo, malo, mensaje) in casos) {
            // The node is found by its current valid text and given the bad value; for example,
            // "Ana 2" as the name must give the letters-and-spaces message.
            compose.onNodeWithText(validos.getValue(campo)).performTextReplacement(malo)
            compose.onNodeWithText("Activar").performClick()
            compose.onNodeWithText(mensaje).assertExists()
            // The node is now found by the bad text and given back its valid value, so the next
            // case has only one invalid field.
            compose.onNodeWithText(malo).performTextReplacement(validos.getValue(campo))
        }
        // No case, including the empty code, may reach the server.
        assertTrue(StubServer.requests.isEmpty())
    }

    @Test
    fun thePeriodicCheckRevokesAPremiumTheServerNoLongerKnows() {
        // Premium is written straight into storage after the app has started, bypassing
        // activation.
        activarPremiumEnPrueba("LIC-REVOCADA")
        compose.irA("Informes")
        compose.onNodeWithText("VERSIÓN PREMIUM REQUERIDA").assertDoesNotExist()
        // Moves the main looper's clock on 10 s so that delayed work posted to it, here the
        // periodic check, runs; the stub answers that check with "activa" false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // esperar polls in real time, since the server's answer arrives on another thread.
        compose.esperar { !PremiumUtils.isPremium(contexto) }
        compose.waitForIdle()
        // The check sends the stored licence code, and it is the only request of the test.
        assertEquals("LIC-REVOCADA", StubServer.requests.single()["codigo"])
        assertEquals("La licencia premium ha sido revocada. La aplicación volverá a la versión gratuita.", ultimoToast())
        compose.onNodeWithText("VERSIÓN PREMIUM REQUERIDA").assertExists()
    }
}
