/*
 * Checks payments made from the Deudas tab against a fixed setup. Before each test, Ana gets
 * Nevera (sale 50000) and Estufa (sale 20000) with distinct fixed dates, and she is selected on
 * the tab. A card's Abonar button is found through its sibling date text, so the dates identify
 * the credits. Tests check the summary figures, the order and state of the credits, how amounts
 * with thousand dots are read, and the messages for invalid amounts.
 */
package com.zenbelix.crediapp

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.crediapp.models.Cliente
import com.example.crediapp.models.Credito
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DeudasScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private var nevera = 0
    private var estufa = 0

    @Before
    fun dosCreditos() {
        conDb {
            val ana = agregarCliente(Cliente(nombre = "Ana Pérez")).toInt()
            nevera = agregarCredito(Credito(idCliente = ana, detalle = "Nevera", valorCompra = 30000.0, valorVenta = 50000.0, saldo = 50000.0)).toInt()
            estufa = agregarCredito(Credito(idCliente = ana, detalle = "Estufa", valorCompra = 9000.0, valorVenta = 20000.0, saldo = 20000.0)).toInt()
            actualizarFecha(nevera, "2026-01-01 10:00:00")
            actualizarFecha(estufa, "2026-02-01 10:00:00")
        }
        compose.irA("Deudas")
        compose.onNodeWithText("Seleccione un cliente").performClick()
        compose.onNodeWithText("Ana Pérez").performClick()
        compose.waitForIdle()
    }

    private fun abrirAbono(fecha: String) {
        // Matches the Abonar button that shares a parent with this credit's date text, which picks
        // out one card. It is scrolled into view before the click.
        val boton = hasText("Abonar") and hasAnySibling(hasText("Fecha Crédito: $fecha"))
        compose.onNode(hasScrollAction()).performScrollToNode(boton)
        compose.onNode(boton).performClick()
    }

    private fun abonar(fecha: String, monto: String) {
        abrirAbono(fecha)
        compose.onNodeWithText("Monto del Abono").performTextInput(monto)
        compose.onNodeWithText("Registrar Abono").performClick()
        compose.waitForIdle()
    }

    @Test
    fun payingPartThenTheRestUpdatesTotalsOrderAndState() {
        // Nothing has been paid yet, so both totals are 50000 + 20000 = 70000.
        assertEquals(pesos.format(70000), compose.valorDe("Saldo Pendiente"))
        assertEquals(pesos.format(70000), compose.valorDe("Total Vendido"))

        abonar("2026-01-01 10:00:00", "10000")
        // 10000 off Nevera leaves it at 40000, the pending total at 60000 and the total paid at
        // 10000.
        assertEquals(40000.0, conDb { obtenerCreditoPorId(nevera)!!.saldo }, 0.0)
        assertEquals(pesos.format(60000), compose.valorDe("Saldo Pendiente"))
        assertEquals(pesos.format(10000), compose.valorDe("Total Abonado"))
        val hoy = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        // After the payment, the first card shown carries today's date, so paying moves the
        // credit's date to today and puts it first.
        compose.onAllNodesWithText("Fecha Crédito:", substring = true)[0].assertTextContains(hoy, substring = true)

        // The date was rewritten, so it is read back to find Nevera's button again.
        val fechaNueva = conDb { obtenerCreditoPorId(nevera)!!.fechaCredito!! }
        abonar(fechaNueva, "40000")
        val pagado = conDb { obtenerCreditoPorId(nevera)!! }
        assertEquals("Pagado", pagado.estado)
        assertEquals(0.0, pagado.saldo, 0.0)
        // Once Nevera is paid, Total Créditos shows 1 and only Estufa's 20000 remains pending.
        assertEquals("1", compose.valorDe("Total Créditos"))
        assertEquals(pesos.format(20000), compose.valorDe("Saldo Pendiente"))
    }

    @Test
    fun dotsBetweenThousandsAreReadAsThePesoFormatShowsThem() {
        // "5.000" is read as 5000, so Estufa goes from 20000 to 15000.
        abonar("2026-02-01 10:00:00", "5.000")
        assertEquals(15000.0, conDb { obtenerCreditoPorId(estufa)!!.saldo }, 0.0)
    }

    @Test
    fun invalidAmountsShowTheirMessageAndChangeNothing() {
        abrirAbono("2026-02-01 10:00:00")
        val campo = compose.onNodeWithText("Monto del Abono")
        // abc and 0 give Monto inválido; 20001 is one above Estufa's saldo of 20000 and gives the
        // excess message. The same field is reused by replacing its text.
        for ((monto, mensaje) in listOf("abc" to "Monto inválido", "0" to "Monto inválido", "20001" to "Monto excede saldo pendiente")) {
            campo.performTextReplacement(monto)
            compose.onNodeWithText("Registrar Abono").performClick()
            compose.onNodeWithText(mensaje).assertExists()
        }
        val estufaAhora = conDb { obtenerCreditoPorId(estufa)!! }
        assertEquals(20000.0, estufaAhora.saldo, 0.0)
        assertEquals(0.0, estufaAhora.abono, 0.0)
    }
}
