package com.zenbelix.crediapp

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.crediapp.database.DatabaseManager
import com.example.crediapp.models.Abono
import com.example.crediapp.models.Cliente
import com.example.crediapp.models.Credito
import java.text.SimpleDateFormat
import java.util.Date

/** Registra un abono y actualiza el crédito seleccionado en la base de datos. */
private fun registrarAbono(
    dbManager: DatabaseManager,
    valor: Int,
    dateTimeFormat: SimpleDateFormat,
    context: Context,

    creditoSeleccionado: MutableState<Credito?>,
    valorAbono: MutableState<String>,
    mostrarDialogoAbono: MutableState<Boolean>,
    mensajeError: MutableState<String>,
    clienteSeleccionado: MutableState<Cliente?>,
    listaCreditos: MutableState<List<Credito>>
) {
    // This call sits outside the try, so if it throws, the finally block is not reached and close
    // is not called.
    dbManager.open()
    try {
        // Registrar el abono en la base de datos
        val nuevoAbono = Abono(
            id = 0,
            creditoId = creditoSeleccionado.value!!.id,
            monto = valor,
            fecha = dateTimeFormat.format(Date())
        )
        val resultadoAbono = dbManager.agregarAbono(nuevoAbono)
        // Only a positive result counts as stored. Otherwise the credit is left unchanged.
        if (resultadoAbono > 0) {

            // Actualizar el crédito (saldo y abono acumulado)
            val nuevoSaldo = creditoSeleccionado.value!!.saldo - valor
            val nuevoAbonado = creditoSeleccionado.value!!.abono + valor
            // A payment equal to or above the balance marks the credit as Pagado. The balance can
            // go below zero.
            val nuevoEstado = if (nuevoSaldo <= 0) "Pagado" else "Pendiente"

            val creditoActualizado = creditoSeleccionado.value!!.copy(
                abono = nuevoAbonado,
                saldo = nuevoSaldo,
                estado = nuevoEstado
            )
            // The payment row is already stored at this point. If this update fails, that row
            // stays while the credit's saldo and abono stay as they were.
            val resultadoActualizacion = dbManager.actualizarCredito(creditoActualizado)
            if (resultadoActualizacion > 0) {
                // Mostrar mensaje de éxito y limpiar estados
                Toast.makeText(context, "Abono registrado correctamente", Toast.LENGTH_SHORT).show()
                valorAbono.value = ""
                mostrarDialogoAbono.value = false
                // Cleared only after the copy above is built, so the !! reads still see the
                // credit.
                creditoSeleccionado.value = null
                mensajeError.value = ""

                // With no client selected, this queries client id 0.
                listaCreditos.value = dbManager.obtenerCreditosPorCliente(clienteSeleccionado.value?.id ?: 0)
            } else {
                Toast.makeText(context, "Error al actualizar el crédito", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(context, "Error al registrar el abono", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Log.e("CreditosScreen", "Error al registrar abono: ${e.message}")
        Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_LONG).show()
    } finally {
        // Runs after success, failure or an exception alike.
        dbManager.close()
    }
}
