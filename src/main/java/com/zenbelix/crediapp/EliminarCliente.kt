/*
 * Deletes a client by id and reports the outcome in a toast. If the edit form holds that same
 * client, it clears the form and returns to search. It then launches a list reload through
 * cargarClientes. Errors are logged and toasted, and dbManager is closed afterwards in every case.
 */
package com.zenbelix.crediapp

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.crediapp.database.DatabaseManager
import com.example.crediapp.models.Cliente
import kotlinx.coroutines.Job

suspend fun eliminarCliente(
    dbManager: DatabaseManager,
    cliente: Cliente,
    context: Context,
    cargarClientes: () -> Job,
    clienteEdicion: MutableState<Cliente?>,
    nombre: MutableState<String>,
    telefono: MutableState<String>,
    direccion: MutableState<String>,
    detalle: MutableState<String>,
    mostrarFormulario: MutableState<Boolean>,
    mostrarBusqueda: MutableState<Boolean>
) {
    try {
        dbManager.open()
        Log.d("ClientesScreen", "Eliminando cliente con ID: ${cliente.id}")
        val resultado = dbManager.eliminarCliente(cliente.id)
        // A result above zero counts as success; zero or a negative value shows the error message.
        val mensaje = if (resultado > 0) "Cliente eliminado" else "Error al eliminar"
        Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show()
        // Ids are compared rather than objects, so any copy of the edited client matches; when
        // nothing is being edited the left side is null.
        if (clienteEdicion.value?.id == cliente.id) {
            // Limpiar el formulario si el cliente eliminado estaba siendo editado
            nombre.value = ""
            telefono.value = ""
            direccion.value = ""
            detalle.value = ""
            clienteEdicion.value = null
            mostrarFormulario.value = false
            mostrarBusqueda.value = true
        }
        // The returned Job is not awaited, so the list refresh proceeds on its own.
        cargarClientes()
    } catch (e: Exception) {
        Log.e("ClientesScreen", "Error al eliminar cliente", e)
        Toast.makeText(context, "Error al eliminar: ${e.message}", Toast.LENGTH_LONG).show()
    } finally {
        dbManager.close()
    }
}
