package com.zenbelix.crediapp

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.crediapp.database.DatabaseManager
import com.example.crediapp.models.Abono
import com.example.crediapp.models.Cliente
import com.example.crediapp.models.Credito
import kotlinx.coroutines.Job
import java.text.SimpleDateFormat
import java.util.Date

/** Registra un abono y actualiza el crédito seleccionado en la base de datos. */
fun registrarAbono(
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
    // The abono row and the credit update are one transaction: both are kept, or neither.
    val baseDatos = dbManager.writableDatabase
    baseDatos.beginTransaction()
    try {
        // Registrar el abono en la base de datos
        val nuevoAbono = Abono(
            id = 0,
            idCredito = creditoSeleccionado.value!!.id,
            valorAbono = valor,
            fechaAbono = dateTimeFormat.format(Date()),
            saldoAnterior = creditoSeleccionado.value!!.saldo.toInt(),
            saldoPosterior = (creditoSeleccionado.value!!.saldo - valor).toInt()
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
            // If this update fails or throws, the transaction drops the payment row too.
            val resultadoActualizacion = dbManager.actualizarCredito(creditoActualizado)
            if (resultadoActualizacion > 0) {
                baseDatos.setTransactionSuccessful()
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
        baseDatos.endTransaction()
        dbManager.close()
    }
}

/**
 * Validates the entered amount, stores the abono, then rewrites the credit's abono and saldo
 * totals. Dialog and selection state are reset only when both writes succeed.
 */
fun registrarAbono(
    context: Context,
    dbManager: DatabaseManager,
    dateFormat: SimpleDateFormat,
    actualizarCreditosPendientes: () -> Job,
    creditoSeleccionado: MutableState<Credito?>,
    valorAbono: MutableState<String>,
    mensajeError: MutableState<String>,
    mostrarDialogoAbono: MutableState<Boolean>
) {
    val credito = creditoSeleccionado.value

    if (credito == null) {
        Toast.makeText(context, "No se ha seleccionado un crédito", Toast.LENGTH_SHORT).show()
        return
    }

    // An unparsable value falls through as 0 and is rejected by the check below
    val valor = try {
        // Blank input, decimals such as "10.5", separators such as "1.000" and values beyond Int
        // range all throw here.
        valorAbono.value.toInt()
    } catch (e: Exception) {
        mensajeError.value = "Valor de abono inválido"
        Toast.makeText(context, mensajeError.value, Toast.LENGTH_SHORT).show()
        0
    }

    if (valor <= 0) {
        mensajeError.value = "El valor del abono debe ser mayor a cero"
        Toast.makeText(context, mensajeError.value, Toast.LENGTH_SHORT).show()
        return
    }

    // Because an abono can never exceed the balance, the new saldo below is never negative.
    if (valor > credito.saldo) {
        mensajeError.value = "El valor del abono no puede ser mayor al saldo pendiente"
        Toast.makeText(context, mensajeError.value, Toast.LENGTH_SHORT).show()
        return
    }

    // The finally block closes the connection on every path after this open, including when an
    // exception is thrown. The abono row and the credit update are one transaction.
    dbManager.open()
    val baseDatos = dbManager.writableDatabase
    baseDatos.beginTransaction()
    try {
        val abono = Abono(
            id = 0,
            idCredito = creditoSeleccionado.value!!.id,
            fechaAbono = dateFormat.format(Date()),
            valorAbono = valor,
            saldoAnterior = credito.saldo.toInt(),
            saldoPosterior = (credito.saldo - valor).toInt()
        )

        val resultado = dbManager.agregarAbono(abono)

        if (resultado > 0) {
            // Example: saldo 50000 and abono 20000 give a saldo of 30000 and "Pendiente". An abono
            // of 50000 gives 0 and "Pagado".
            val nuevoSaldo = creditoSeleccionado.value!!.saldo - valor
            val nuevoAbono = creditoSeleccionado.value!!.abono + valor
            val nuevoEstado = if (nuevoSaldo <= 0) "Pagado" else "Pendiente"

            val creditoActualizado = Credito(
                id = creditoSeleccionado.value!!.id,
                idCliente = creditoSeleccionado.value!!.idCliente,
                nombreCliente = creditoSeleccionado.value!!.nombreCliente,
                detalle = creditoSeleccionado.value!!.detalle,
                valorCompra = creditoSeleccionado.value!!.valorCompra,
                valorVenta = creditoSeleccionado.value!!.valorVenta,
                fechaCredito = creditoSeleccionado.value!!.fechaCredito,
                abono = nuevoAbono,
                saldo = nuevoSaldo,
                estado = nuevoEstado
            )

            val resultadoActualizacion = dbManager.actualizarCredito(creditoActualizado)

            // On failure the dialog and the entered value are left as they were, and the abono
            // row is rolled back.
            if (resultadoActualizacion > 0) {
                baseDatos.setTransactionSuccessful()
                // Committed before the refresh below, which opens and closes the database itself.
                baseDatos.endTransaction()
                Toast.makeText(context, "Abono registrado correctamente", Toast.LENGTH_SHORT).show()
                valorAbono.value = ""
                mostrarDialogoAbono.value = false
                creditoSeleccionado.value = null
                mensajeError.value = ""
                actualizarCreditosPendientes()
            } else {
                Toast.makeText(context, "Error al actualizar el crédito", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(context, "Error al registrar el abono", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Log.e("DeudasScreen", "Error al registrar abono: ${e.message}")
        Toast.makeText(context, "Error al registrar abono: ${e.message}", Toast.LENGTH_LONG).show()
    } finally {
        if (baseDatos.isOpen && baseDatos.inTransaction()) baseDatos.endTransaction()
        dbManager.close()
    }
}
