/*
 * Saves the form fields as a client. It updates the existing record when clienteEdicion is set;
 * otherwise it inserts a new one, subject to the free-tier limit. The outcome is shown in a toast,
 * and the form is cleared and hidden with search shown again. A list reload is then launched.
 * Exceptions are logged, toasted and printed, and dbManager is closed on every path.
 */
package com.zenbelix.crediapp

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.crediapp.database.DatabaseManager
import com.example.crediapp.models.Cliente
import kotlinx.coroutines.Job

suspend fun guardarCliente(
    dbManager: DatabaseManager,
    isPremium: Boolean,
    context: Context,
    cargarClientes: () -> Job,
    nombre: MutableState<String>,
    telefono: MutableState<String>,
    direccion: MutableState<String>,
    detalle: MutableState<String>,
    clienteEdicion: MutableState<Cliente?>,
    mostrarFormulario: MutableState<Boolean>,
    mostrarBusqueda: MutableState<Boolean>
) {
    try {
        dbManager.open()
        Log.d("ClientesScreen", "Guardando cliente: ${nombre.value}, ${telefono.value}, ${direccion.value}, ${detalle.value}")
        // No id is passed here; it is only assigned below when updating.
        val cliente = Cliente(
            nombre = nombre.value, 
            telefono = telefono.value, 
            direccion = direccion.value,
            detalle = detalle.value
        )
        val resultado: Long
        val mensaje: String
        
        if (clienteEdicion.value != null) {
            // Reuses the edited record's id so the update targets that row.
            cliente.id = clienteEdicion.value!!.id
            Log.d("ClientesScreen", "Actualizando cliente con ID: ${cliente.id}")
            // The update result is widened to Long so both branches can share resultado.
            resultado = dbManager.actualizarCliente(cliente).toLong()
            mensaje = if (resultado > 0) "Cliente actualizado" else "Error al actualizar"
        } else {
            // Verificar si puede agregar más clientes
            val premium = isPremium
            // Non-premium users are stopped before inserting when clientesDisponibles reports no
            // room left.
            if (!(premium || dbManager.clientesDisponibles(isPremium))) {
                // -2 matches the limit code that agregarCliente itself may return, handled in the
                // branch below.
                resultado = -2 // Código especial para indicar límite alcanzado
                mensaje = "Has alcanzado el límite de clientes en la versión gratuita"
            } else {
                Log.d("ClientesScreen", "Agregando nuevo cliente")
                resultado = dbManager.agregarCliente(cliente, isPremium)
                // -2 means the limit was reached and -1 a failure; any other value is treated as
                // success.
                mensaje = if (resultado == -2L) "Has alcanzado el límite de clientes en la versión gratuita"
                else if (resultado == -1L) "Error al agregar cliente"
                else "Cliente agregado correctamente"
            }
        }
        
        Log.d("ClientesScreen", "Resultado de la operación: $resultado")
        Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show()
        
        // Limpiar el formulario y volver a la pantalla principal
        nombre.value = ""
        telefono.value = ""
        direccion.value = ""
        detalle.value = ""
        clienteEdicion.value = null
        mostrarFormulario.value = false
        mostrarBusqueda.value = true
        
        cargarClientes()
    } catch (e: Exception) {
        Log.e("ClientesScreen", "Error al guardar cliente", e)
        Toast.makeText(context, "Error al guardar: ${e.message}", Toast.LENGTH_LONG).show()
        e.printStackTrace()
    } finally {
        dbManager.close()
    }
}
