package com.zenbelix.crediapp

import android.content.Context
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.crediapp.database.DatabaseManager
import com.example.crediapp.utils.PremiumUtils
import java.text.NumberFormat
import java.util.Locale
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

// What the tests share: the app's context, its database, premium set by the test itself, and taps.

/** Pesos as the screens show them. */
val pesos: NumberFormat = NumberFormat.getCurrencyInstance(Locale("es", "CO")).apply {
    maximumFractionDigits = 0
    minimumFractionDigits = 0
}

val contexto: Context get() = ApplicationProvider.getApplicationContext()

fun <T> conDb(bloque: DatabaseManager.() -> T): T {
    val db = DatabaseManager(contexto)
    db.open()
    try {
        return db.bloque()
    } finally {
        db.close()
    }
}

/** Premium as the tests set it, behind the licence check: the app has already started. */
fun activarPremiumEnPrueba(codigo: String = "LIC-PRUEBA") {
    PremiumUtils.setPremium(contexto, true)
    PremiumUtils.setCodigoLicencia(contexto, codigo)
}

fun ultimoToast(): String? = ShadowToast.getTextOfLatestToast()

fun ComposeTestRule.abrirPestana(nombre: String) {
    onNode(hasText(nombre) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
    waitForIdle()
}

/** From the home screen to the dashboard, then to a tab. */
fun ComposeTestRule.irA(pestana: String) {
    onNodeWithText("Gestión de Préstamos").performClick()
    waitForIdle()
    abrirPestana(pestana)
}

/** Puts content in MainActivity in place of MainScreen, for a screen or route on its own. */
fun AndroidComposeTestRule<*, MainActivity>.mostrar(content: @Composable () -> Unit) {
    runOnUiThread { activity.setContent { MaterialTheme { content() } } }
    waitForIdle()
}

/** The text shown right after a title among its siblings: the value of a summary row or card. */
fun ComposeTestRule.valorDe(titulo: String): String {
    val textos = onNode(hasText(titulo) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Role))
        .fetchSemanticsNode().parent!!.children
        .map { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }
    return textos[textos.indexOf(titulo) + 1]!!
}

/** Scrolls the screen's list until a node with this text is shown. */
fun ComposeTestRule.verEnLista(texto: String) {
    onNode(hasScrollAction()).performScrollToNode(hasText(texto, substring = true))
}

/** The stand-in server of stubs/, started for one test, with the app's server setting pointed at it. */
class ServidorDePrueba : org.junit.rules.ExternalResource() {
    private lateinit var server: com.sun.net.httpserver.HttpServer

    override fun before() {
        StubServer.requests.clear()
        StubServer.backups.clear()
        server = StubServer.start(0)
        System.setProperty("crediapp.server", "http://127.0.0.1:${server.address.port}")
    }

    override fun after() {
        System.clearProperty("crediapp.server")
        server.stop(0)
    }
}

/**
 * Waits in real time, up to 10 s, for work on other threads (the server's answers, the IO
 * dispatcher) and for what they post to the main thread.
 */
fun ComposeTestRule.esperar(condicion: () -> Boolean) {
    val limite = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        waitForIdle()
        if (condicion()) return
        check(System.currentTimeMillis() < limite) { "still waiting after 10 s" }
        Thread.sleep(20)
    }
}

fun ComposeTestRule.esperarTexto(texto: String, substring: Boolean = false) =
    esperar { onAllNodesWithText(texto, substring = substring).fetchSemanticsNodes().isNotEmpty() }
