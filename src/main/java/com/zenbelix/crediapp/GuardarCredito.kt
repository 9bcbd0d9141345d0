/*
 * Saves a new credit for the selected client, then updates the form and list states. It opens the
 * database, builds the credit from the text fields, checks the free-version limit and inserts. On
 * success it clears the form, reloads the client's credits and recomputes whether another credit
 * may be created. The finally block closes the database on every path.
 */
package com.zenbelix.crediapp

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.crediapp.database.DatabaseManager
import com.example.crediapp.models.Cliente
import com.example.crediapp.models.Credito

fun guardarCredito(
    dbManager: DatabaseManager,
    isPremium: Boolean,
    context: Context,

    valorCompra: MutableState<String>,
    valorVenta: MutableState<String>,
    clienteSeleccionado: MutableState<Cliente?>,
    detalleCredito: MutableState<String>,
    mostrarFormulario: MutableState<Boolean>,
    listaCreditos: MutableState<List<Credito>>,
    creditosCreados: MutableState<Int>,
    puedeCrearCredito: MutableState<Boolean>,
) {
    try {
        dbManager.open()

        // Text that does not parse, including an empty field, becomes 0.0; for example "12,5"
        // gives 0.0 because only a dot is accepted as the decimal separator.
        val valorCompraDouble = valorCompra.value.toDoubleOrNull() ?: 0.0
        val valorVentaDouble = valorVenta.value.toDoubleOrNull() ?: 0.0
        // If no client is selected, the !! throws NullPointerException, which the catch turns into
        // a long error Toast.
        val nuevoCredito = Credito(
            idCliente = clienteSeleccionado.value!!.id,
            detalle = detalleCredito.value,
            valorCompra = valorCompraDouble,
            valorVenta = valorVentaDouble,
            abono = 0.0, // Inicializar abono en 0
            saldo = valorVentaDouble, // Inicialmente el saldo es igual al valor de venta
            estado = "Pendiente"
        )

        // -2 indica que se alcanzó el límite de la versión gratuita
        val resultado = if (!isPremium && !dbManager.creditosDisponibles(isPremium)) {
            -2L
        } else {
            dbManager.agregarCredito(nuevoCredito, isPremium)
        }

        // Zero, or any negative result other than -2, shows the generic error Toast.
        if (resultado > 0) {
            Toast.makeText(context, "Crédito guardado correctamente", Toast.LENGTH_SHORT).show()
            // Limpiar formulario
            detalleCredito.value = ""
            valorCompra.value = ""
            valorVenta.value = ""
            mostrarFormulario.value = false
            // Actualizar lista de créditos
            listaCreditos.value = dbManager.obtenerCreditosPorCliente(clienteSeleccionado.value!!.id)
            creditosCreados.value = dbManager.obtenerCreditosCreados()
            // Premium users may always create more; otherwise 9 created credits gives true and 10
            // gives false.
            puedeCrearCredito.value = isPremium || creditosCreados.value < 10
        } else if (resultado == -2L) {
            Toast.makeText(
                context,
                "Has alcanzado el límite de créditos en la versión gratuita",
                Toast.LENGTH_SHORT
            ).show()
        } else {
            Toast.makeText(context, "Error al guardar el crédito", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Log.e("CreditosScreen", "Error al guardar crédito", e)
        Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_LONG).show()
    } finally {
        dbManager.close()
    }
}
