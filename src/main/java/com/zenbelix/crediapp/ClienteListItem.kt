/*
 * Renders one client row of a lazy list followed by a light gray one-dp divider, binding the edit
 * and delete callbacks to that row's client.
 */
package com.zenbelix.crediapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.crediapp.models.Cliente

@Composable
fun LazyItemScope.ClienteListItem(
    index: Int,
    clientes: List<Cliente>,
    editarCliente: (Cliente) -> Unit,
    eliminarCliente: (Cliente) -> Unit
) {
    // index must lie within clientes, or the lookup throws.
    val cliente = clientes[index]
    // Remembered per callback and client so the lambda handed to ClienteItem keeps its identity
    // across recompositions until either input changes.
    val onEditar = remember(editarCliente, cliente) {
        { editarCliente(cliente) }
    }
    val onEliminar = remember(eliminarCliente, cliente) {
        { eliminarCliente(cliente) }
    }

    ClienteItem(
        cliente = cliente,
        onEditar = onEditar,
        onEliminar = onEliminar
    )
    Divider(color = Color.LightGray, thickness = 1.dp)
}
