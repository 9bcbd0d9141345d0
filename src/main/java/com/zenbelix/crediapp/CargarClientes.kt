/*
 * Reloads the client list from the database into Compose state and recomputes whether another
 * client may be created. Failures are logged and shown in a long toast, and the database is closed
 * whether loading succeeds or fails.
 */
package com.zenbelix.crediapp

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.crediapp.database.DatabaseManager
import com.example.crediapp.models.Cliente

suspend fun cargarClientes(
    dbManager: DatabaseManager, 
    isPremium: Boolean, 
    context: Context,
    listaClientes: MutableState<List<Cliente>>,
    clientesCreados: MutableState<Int>,
    puedeCrearCliente: MutableState<Boolean>
) {
    try {
        dbManager.open()
        val clientes = dbManager.obtenerClientes()
        listaClientes.value = clientes
        
        // Actualizar el número de clientes creados
        clientesCreados.value = dbManager.obtenerClientesCreados()
        
        // Verificar si puede crear más clientes
        val premium = isPremium
        // Premium users may always create; otherwise the cap is three created clients, so a count
        // of 2 gives true and 3 gives false. The count comes from obtenerClientesCreados, not from
        // the list size.
        puedeCrearCliente.value = premium || clientesCreados.value < 3
        
        // Log para depuración
        Log.d("ClientesScreen", "Clientes cargados: ${listaClientes.value.size}, Creados: ${clientesCreados.value}, Puede crear: ${puedeCrearCliente.value}")
    } catch (e: Exception) {
        Log.e("ClientesScreen", "Error al cargar clientes", e)
        Toast.makeText(context, "Error al cargar clientes: ${e.message}", Toast.LENGTH_LONG).show()
    } finally {
        // Runs even when open or a query throws, so the connection is released on failure too.
        dbManager.close()
    }
}
