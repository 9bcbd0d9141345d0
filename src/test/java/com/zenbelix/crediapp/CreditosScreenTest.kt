/*
 * Covers credits on the Créditos tab: creating them for a chosen client, paying in the dialog and
 * through the registrarAbono route, validating the amount, dropping a payment when its credit
 * update fails, the free limit of ten credits, and deleting a credit together with its abonos.
 * Helpers pick a client from the selector, create a credit through the form, and read back a
 * credit by its detail or its abonos as amount, saldo before and saldo after. Each check is made
 * against the database.
 */
package com.zenbelix.crediapp

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.crediapp.models.Abono
import com.example.crediapp.models.Cliente
import com.example.crediapp.models.Credito
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CreditosScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun elegirCliente(nombre: String) {
        compose.onNodeWithText("Seleccione un cliente").performClick()
        // Clients are chosen by name because Bruno is created first and Ana is not the first
        // entry.
        compose.onNodeWithText(nombre).performClick()
        compose.waitForIdle()
    }

    private fun nuevoCredito(detalle: String, compra: String, venta: String) {
        compose.onNodeWithText("Nuevo Crédito").performClick()
        compose.onNodeWithText("Detalle").performTextInput(detalle)
        compose.onNodeWithText("Valor compra").performTextInput(compra)
        compose.onNodeWithText("Valor venta").performTextInput(venta)
        compose.onNodeWithText("Guardar").performClick()
        compose.waitForIdle()
    }

    /** Each abono of a credit as amount, saldo before and saldo after. */
    private fun abonos(creditoId: Int) =
        conDb { obtenerAbonosPorCredito(creditoId).map { listOf(it.valorAbono, it.saldoAnterior, it.saldoPosterior) } }

    /**
     * single fails the test unless exactly one stored credit has this detail.
     */
    private fun credito(detalle: String) = conDb { obtenerTodosLosCreditos().single { it.detalle == detalle } }

    @Test
    fun aCreditIsPaidInTheDialogAndThroughTheRouteThenAnotherIsDeleted() {
        val anaId = conDb {
            agregarCliente(Cliente(nombre = "Bruno Díaz"))
            agregarCliente(Cliente(nombre = "Ana Pérez")).toInt()
        }
        lateinit var nav: NavHostController
        // The NavHostController is created here so the test can navigate to the payment route
        // directly later on.
        compose.mostrar {
            nav = rememberNavController()
            MainScreen(nav)
        }
        compose.irA("Créditos")
        elegirCliente("Ana Pérez")
        nuevoCredito("Nevera", "30000", "50000")
        nuevoCredito("Estufa", "10000", "20000")
        val nevera = credito("Nevera")
        // A new credit starts with its saldo equal to the sale value, 50000, and in the Pendiente
        // state.
        assertEquals(50000.0, nevera.saldo, 0.0)
        assertEquals("Pendiente", nevera.estado)

        compose.onNodeWithContentDescription("Abonar Nevera").performClick()
        compose.onNodeWithText("Valor del abono").performTextInput("20000")
        compose.onNodeWithText("Guardar").performClick()
        compose.waitForIdle()
        // Paying 20000 takes the saldo from 50000 to 30000, sets abono to 20000 and records one
        // abono as 20000, 50000, 30000.
        assertEquals(30000.0, credito("Nevera").saldo, 0.0)
        assertEquals(20000.0, credito("Nevera").abono, 0.0)
        assertEquals(listOf(listOf(20000, 50000, 30000)), abonos(nevera.id))

        // The route takes the client id and then the credit id, and opens a payment screen that
        // names the client.
        compose.runOnIdle { nav.navigate("registrarAbono/$anaId/${nevera.id}") }
        compose.onNodeWithText("Cliente: Ana Pérez").assertExists()
        compose.onNodeWithText("Valor del abono").performTextInput("30000")
        compose.onNodeWithText("Guardar").performClick()
        compose.waitForIdle()
        val pagado = credito("Nevera")
        // The remaining 30000 takes the saldo to 0 and the state to Pagado, while the purchase
        // value stays 30000.
        assertEquals(0.0, pagado.saldo, 0.0)
        assertEquals("Pagado", pagado.estado)
        assertEquals(30000.0, pagado.valorCompra, 0.0)
        // Compared as a set, so the order in which the abonos come back does not matter.
        assertEquals(setOf(listOf(20000, 50000, 30000), listOf(30000, 30000, 0)), abonos(nevera.id).toSet())
        // Back on the dashboard: tab 1 with Ana selected and the credit shown as paid.
        compose.onNodeWithText("Ana Pérez").assertExists()
        compose.onNodeWithText("Estado: Pagado").assertExists()

        // The list is scrolled until Estufa's delete button is on screen before it is clicked. The
        // confirmation dialog then needs Eliminar.
        compose.onNode(hasScrollAction()).performScrollToNode(hasContentDescription("Eliminar Estufa"))
        compose.onNodeWithContentDescription("Eliminar Estufa").performClick()
        compose.onNodeWithText("Eliminar").performClick()
        compose.waitForIdle()
        assertEquals(listOf("Nevera"), conDb { obtenerTodosLosCreditos().map { it.detalle } })
    }

    @Test
    fun anAmountAboveTheSaldoOrNotWholeCannotBeSaved() {
        conDb {
            val id = agregarCliente(Cliente(nombre = "Ana Pérez")).toInt()
            agregarCredito(Credito(idCliente = id, detalle = "Nevera", valorCompra = 30000.0, valorVenta = 50000.0, saldo = 50000.0))
        }
        compose.irA("Créditos")
        elegirCliente("Ana Pérez")
        compose.onNodeWithContentDescription("Abonar Nevera").performClick()
        // 50001 is one above the saldo of 50000, and 100.5 is not a whole number; like 0, each
        // keeps Guardar disabled. performTextReplacement replaces the field's text instead of
        // appending to it.
        compose.onNodeWithText("Valor del abono").performTextInput("50001")
        compose.onNodeWithText("Guardar").assertIsNotEnabled()
        compose.onNodeWithText("Valor del abono").performTextReplacement("100.5")
        compose.onNodeWithText("Guardar").assertIsNotEnabled()
        compose.onNodeWithText("Valor del abono").performTextReplacement("0")
        compose.onNodeWithText("Guardar").assertIsNotEnabled()
        assertEquals(50000.0, credito("Nevera").saldo, 0.0)
    }

    @Test
    fun aPaymentWhoseCreditUpdateFailsIsNotKept() {
        val nevera = conDb {
            val id = agregarCliente(Cliente(nombre = "Ana Pérez")).toInt()
            agregarCredito(Credito(idCliente = id, detalle = "Nevera", valorCompra = 30000.0, valorVenta = 50000.0, saldo = 50000.0)).toInt()
        }
        compose.irA("Créditos")
        elegirCliente("Ana Pérez")
        compose.onNodeWithContentDescription("Abonar Nevera").performClick()
        // The credit is gone before Guardar, so its update changes no row.
        conDb { writableDatabase.execSQL("DELETE FROM creditos WHERE id = ?", arrayOf(nevera)) }
        compose.onNodeWithText("Valor del abono").performTextInput("20000")
        compose.onNodeWithText("Guardar").performClick()
        compose.waitForIdle()
        // The error toast, together with no abono row for that credit, shows the payment was not
        // kept after its credit update failed.
        assertEquals("Error al actualizar el crédito", ultimoToast())
        assertTrue(abonos(nevera).isEmpty())
    }

    @Test
    fun aFreeUsersEleventhCreditIsRefused() {
        conDb {
            val id = agregarCliente(Cliente(nombre = "Ana Pérez")).toInt()
            // Ten credits stored directly fill the free limit, so the counter reads 10/10 before
            // the UI attempt.
            repeat(10) { agregarCredito(Credito(idCliente = id, detalle = "C$it", valorVenta = 1000.0, saldo = 1000.0)) }
        }
        compose.irA("Créditos")
        elegirCliente("Ana Pérez")
        compose.onNodeWithText("Límite de créditos: 10/10", substring = true).assertExists()
        nuevoCredito("Once", "100", "200")
        // The eleventh credit is refused with a toast, and the stored count stays at ten.
        assertEquals("Has alcanzado el límite de créditos en la versión gratuita", ultimoToast())
        assertEquals(10, conDb { obtenerTodosLosCreditos().size })
    }

    @Test
    fun deletingACreditRemovesItsAbonos() {
        val creditoId = conDb {
            val id = agregarCliente(Cliente(nombre = "Ana Pérez")).toInt()
            val c = agregarCredito(Credito(idCliente = id, detalle = "Nevera", valorVenta = 50000.0, saldo = 50000.0)).toInt()
            // One abono is attached so the deletion can be checked to remove it along with the
            // credit.
            agregarAbono(Abono(idCredito = c, valorAbono = 10000))
            c
        }
        compose.irA("Créditos")
        elegirCliente("Ana Pérez")
        compose.onNodeWithContentDescription("Eliminar Nevera").performClick()
        // Cancelling the confirmation has to leave the credit stored.
        compose.onNodeWithText("Cancelar").performClick()
        assertEquals(1, conDb { obtenerTodosLosCreditos().size })
        compose.onNodeWithContentDescription("Eliminar Nevera").performClick()
        compose.onNodeWithText("Eliminar").performClick()
        compose.waitForIdle()
        assertTrue(conDb { obtenerTodosLosCreditos().isEmpty() && obtenerAbonosPorCredito(creditoId).isEmpty() })
        compose.onNodeWithText("Nevera").assertDoesNotExist()
    }
}
