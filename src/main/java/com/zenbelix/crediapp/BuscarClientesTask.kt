/*
 * Runs one client search: it opens the database, replaces the observed result list with the
 * matches for the current search text, and logs how many results came back.
 */
package com.zenbelix.crediapp

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.crediapp.database.DatabaseManager
import com.example.crediapp.models.Cliente

suspend fun buscarClientes(dbManager: DatabaseManager, context: Context, busqueda: MutableState<String>, listaClientes: MutableState<List<Cliente>>) {
    try {
        dbManager.open()
        listaClientes.value = dbManager.buscarClientes(busqueda.value)
        Log.d("ClientesScreen", "Búsqueda realizada: ${busqueda.value}, resultados: ${listaClientes.value.size}")
    } catch (e: Exception) {
        Log.e("ClientesScreen", "Error al buscar clientes", e)
        Toast.makeText(context, "Error al buscar: ${e.message}", Toast.LENGTH_LONG).show()
    } finally {
        // Closing in finally runs after both success and failure, so every open is paired with a
        // close.
        dbManager.close()
    }
}
