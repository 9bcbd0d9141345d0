/*
 * Checks the Informes tab. It must stay locked without premium and send the user to Admin. With
 * premium, its totals must match a known data set. Abonos made under a locale whose digits differ
 * must still be found by date. A date range picked in the platform date picker must list the
 * abonos inside it, both ends included. The datos helper builds the data and returns the abono ids
 * in insertion order so a test can redate them.
 */
package com.zenbelix.crediapp

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.crediapp.models.Abono
import com.example.crediapp.models.Cliente
import com.example.crediapp.models.Credito
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(AndroidJUnit4::class)
class InformesScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** Two clients; Nevera (cost 30000, sale 50000) paid 20000; Estufa (9000, 20000) paid in full. */
    private fun datos(): List<Int> = conDb {
        val ana = agregarCliente(Cliente(nombre = "Ana Pérez")).toInt()
        agregarCliente(Cliente(nombre = "Bruno Díaz"))
        val nevera = agregarCredito(Credito(idCliente = ana, detalle = "Nevera", valorCompra = 30000.0, valorVenta = 50000.0, saldo = 50000.0)).toInt()
        val estufa = agregarCredito(Credito(idCliente = ana, detalle = "Estufa", valorCompra = 9000.0, valorVenta = 20000.0, saldo = 20000.0)).toInt()
        listOf(
            agregarAbono(Abono(idCredito = nevera, valorAbono = 5000)),
            agregarAbono(Abono(idCredito = nevera, valorAbono = 15000)),
            agregarAbono(Abono(idCredito = estufa, valorAbono = 20000))
        ).map { it.toInt() }
    }

    /**
     * Scrolls to the button, opens the platform DatePickerDialog, sets the date and presses OK.
     * The month is passed as mes - 1 because DatePicker months start at 0. Idling the main looper
     * runs the dialog's callback before Compose is awaited.
     */
    private fun elegirFecha(boton: String, anio: Int, mes: Int, dia: Int) {
        compose.verEnLista(boton)
        compose.onNodeWithText(boton).performClick()
        val dialogo = ShadowDialog.getLatestDialog() as DatePickerDialog
        dialogo.updateDate(anio, mes - 1, dia)
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    @Test
    fun withoutPremiumTheReportIsLockedAndItsButtonReachesAdmin() {
        compose.mostrar { MainScreen() }
        compose.irA("Informes")
        compose.onNodeWithText("VERSIÓN PREMIUM REQUERIDA").assertExists()
        // The locked report's button has to lead to the Admin screen with its premium section.
        compose.onNodeWithText("ACTUALIZAR A PREMIUM").performClick()
        compose.onNodeWithText("Activar Premium").assertExists()
        compose.onNodeWithText("Funcionalidades Premium").assertExists()
    }

    @Test
    fun withPremiumTheTotalsMatchTheData() {
        datos()
        activarPremiumEnPrueba()
        compose.irA("Informes")
        compose.onNodeWithText("VERSIÓN PREMIUM REQUERIDA").assertDoesNotExist()
        // Expected figures: 2 clients, Nevera still owing 30000 and so active, Estufa paid. Sales
        // are 70000 and the gain is 70000 - (30000 + 9000) = 31000. Paid is 5000 + 15000 + 20000 =
        // 40000 and pending is 70000 - 40000 = 30000. All abonos are made today, so the month's
        // total is also 40000.
        assertEquals("2", compose.valorDe("Clientes"))
        assertEquals("1", compose.valorDe("Créditos activos"))
        assertEquals("1", compose.valorDe("Créditos pagados"))
        assertEquals(pesos.format(70000), compose.valorDe("TOTAL VENTAS"))
        assertEquals(pesos.format(70000 - 39000), compose.valorDe("GANANCIA"))
        assertEquals(pesos.format(40000), compose.valorDe("TOTAL ABONADO"))
        assertEquals(pesos.format(30000), compose.valorDe("SALDO PENDIENTE"))
        compose.verEnLista("ABONOS DEL MES")
        assertEquals(pesos.format(40000), compose.valorDe("ABONOS DEL MES"))
    }

    @Test
    fun abonosPaidUnderALocaleWithOtherDigitsAreFoundByDate() {
        val defecto = Locale.getDefault()
        // The data is created under this default locale, and the previous default is restored in
        // finally even if creation throws.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"))
        try {
            datos()
        } finally {
            Locale.setDefault(defecto)
        }
        // Locale.US gives plain 0-9 digits, so the query covers all of today written in Latin
        // digits and must find all three abonos.
        val hoy = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        assertEquals(3, conDb { obtenerAbonosPorFecha("$hoy 00:00:00", "$hoy 23:59:59").size })
    }

    @Test
    fun aDateRangeListsTheAbonosPaidInItBothEndsIncluded() {
        val abonos = datos()
        conDb {
            // The three abonos are redated to 1 March 08:00, 15 March 23:30 and 16 March 00:00:01,
            // so a 1 to 15 March range should keep the first two and drop the one a second past
            // the end.
            listOf("2026-03-01 08:00:00", "2026-03-15 23:30:00", "2026-03-16 00:00:01").zip(abonos).forEach { (fecha, id) ->
                writableDatabase.execSQL("UPDATE abonos SET fecha_abono = ? WHERE id = ?", arrayOf(fecha, id))
            }
        }
        activarPremiumEnPrueba()
        compose.irA("Informes")
        compose.verEnLista("Selecciona las dos fechas para ver los abonos")
        elegirFecha("Desde", 2026, 3, 1)
        elegirFecha("Hasta", 2026, 3, 15)
        // After a date is chosen, its button shows that date as dd/MM/yyyy, which is why the later
        // picks look the buttons up by those texts.
        compose.onNodeWithText("01/03/2026").assertExists()
        compose.verEnLista("Fecha: 2026-03-01 08:00:00")
        compose.verEnLista("Fecha: 2026-03-15 23:30:00")
        compose.onNodeWithText("Fecha: 2026-03-16 00:00:01").assertDoesNotExist()

        // A range of 1 to 30 April holds none of the abonos, so the empty-range message must
        // appear.
        elegirFecha("01/03/2026", 2026, 4, 1)
        elegirFecha("15/03/2026", 2026, 4, 30)
        compose.verEnLista("No hay abonos en el rango de fechas seleccionado")
        compose.onNodeWithText("Fecha: 2026-03-01 08:00:00").assertDoesNotExist()
    }
}
