/*
 * Shows the client list with a shared card that holds either the search field or the client form,
 * a free-version limit line and a button that opens an empty form. All screen state lives in
 * remembered MutableState holders, which are handed by reference to the loading, searching, saving
 * and deleting helpers. Those helpers run in coroutines launched on the composition's scope.
 * cargar is passed into the save and delete helpers so they can reload the list afterwards. The
 * list loads once when the screen enters composition, and the database helper handed to
 * DatabaseCloser is disposed with it.
 */
package com.zenbelix.crediapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.crediapp.database.DatabaseManager
import com.example.crediapp.models.Cliente
import com.example.crediapp.utils.PremiumUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Clientes tab: the search card or the form card, the free version's limit and the client list.
 * The state is held in MutableState objects because the pieces it joins take them.
 */
@Composable
fun ClientesScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so one DatabaseManager outlives recompositions; every helper and the dispose
    // effect receive this same instance.
    val dbManager = remember { DatabaseManager(context) }
    // Read once when the screen enters composition; a later change in premium state is only seen
    // after the screen leaves and re-enters.
    val isPremium = remember { PremiumUtils.isPremium(context) }
    val focusManager = LocalFocusManager.current
    val teclado = LocalSoftwareKeyboardController.current
    val textColor = Color(0xFF212121)
    val coloresCampo = OutlinedTextFieldDefaults.colors(
        focusedBorderColor = Color(0xFF3F51B5),
        unfocusedBorderColor = Color.Gray
    )

    // listaClientes, clientesCreados and puedeCrearCliente are filled by cargarClientes;
    // clientesCreados feeds the free-version limit line below.
    val listaClientes = remember { mutableStateOf<List<Cliente>>(emptyList()) }
    val clientesCreados = remember { mutableStateOf(0) }
    val puedeCrearCliente = remember { mutableStateOf(true) }
    // Search text shared by the search card, which edits it, and buscarClientes, which reads it.
    val busqueda = remember { mutableStateOf("") }
    val nombre = remember { mutableStateOf("") }
    val telefono = remember { mutableStateOf("") }
    val direccion = remember { mutableStateOf("") }
    val detalle = remember { mutableStateOf("") }
    // null when the form was opened by the Nuevo Cliente button, the chosen client when opened
    // through editar.
    val clienteEdicion = remember { mutableStateOf<Cliente?>(null) }
    // When both flags are true the form wins, because it is checked first. Both openers set
    // mostrarBusqueda to false and mostrarFormulario to true. When both are false the card is left
    // empty.
    val mostrarFormulario = remember { mutableStateOf(false) }
    val mostrarBusqueda = remember { mutableStateOf(true) }

    // Hides the soft keyboard and then clears focus; both card contents receive it.
    val ocultarTeclado: () -> Unit = {
        teclado?.hide()
        focusManager.clearFocus()
    }
    // Returns the launched Job rather than Unit, so it fits the () -> Job parameter of
    // guardarCliente and eliminarCliente, which get it in order to reload.
    val cargar: () -> Job = {
        scope.launch { cargarClientes(dbManager, isPremium, context, listaClientes, clientesCreados, puedeCrearCliente) }
    }
    val buscar: () -> Job = {
        scope.launch { buscarClientes(dbManager, context, busqueda, listaClientes) }
    }
    val guardar: () -> Job = {
        scope.launch {
            guardarCliente(dbManager, isPremium, context, cargar, nombre, telefono, direccion, detalle,
                clienteEdicion, mostrarFormulario, mostrarBusqueda)
        }
    }
    // Typed to return Unit, so the launched Job is dropped and the lambda fits the row callback.
    val eliminar: (Cliente) -> Unit = { cliente ->
        scope.launch {
            eliminarCliente(dbManager, cliente, context, cargar, clienteEdicion, nombre, telefono, direccion,
                detalle, mostrarFormulario, mostrarBusqueda)
        }
    }
    // Opens the form on this client's values; saving then updates it.
    val editar: (Cliente) -> Unit = { cliente ->
        clienteEdicion.value = cliente
        nombre.value = cliente.nombre
        telefono.value = cliente.telefono ?: ""
        direccion.value = cliente.direccion ?: ""
        detalle.value = cliente.detalle ?: ""
        mostrarBusqueda.value = false
        mostrarFormulario.value = true
    }

    // Keyed on Unit, so the list loads once per entry into composition and not on recomposition.
    LaunchedEffect(Unit) { cargar() }
    // The block's result, built by DatabaseCloser from dbManager, is what runs when the screen
    // leaves composition.
    DisposableEffect(Unit) { DatabaseCloser(dbManager) }

    Column(modifier = Modifier.fillMaxSize().padding(8.dp)) {
        Card(modifier = Modifier.fillMaxWidth()) {
            // Form before search: an open form hides the search card even if mostrarBusqueda is
            // still true.
            if (mostrarFormulario.value) {
                ClientesFormContent(textColor, focusManager, coloresCampo, ocultarTeclado, guardar, context,
                    clienteEdicion, nombre, telefono, direccion, detalle, mostrarFormulario, mostrarBusqueda,
                    puedeCrearCliente)
            } else if (mostrarBusqueda.value) {
                ClientesSearchContent(textColor, ocultarTeclado, buscar, coloresCampo, busqueda, cargar)
            }
        }
        // Free version only; the message is built from the count of clients created so far.
        if (!isPremium) {
            Text(
                PremiumUtils.getMensajeLimiteClientes(context, clientesCreados.value),
                color = Color(0xFFD32F2F),
                fontSize = 12.sp,
                modifier = Modifier.padding(vertical = 4.dp)
            )
        }
        // Hidden while the form is open, so a form being edited cannot be reset from here.
        if (!mostrarFormulario.value) {
            // Opens an empty form for a new client.
            Button(
                onClick = {
                    clienteEdicion.value = null
                    nombre.value = ""
                    telefono.value = ""
                    direccion.value = ""
                    detalle.value = ""
                    mostrarBusqueda.value = false
                    mostrarFormulario.value = true
                },
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50))
            ) {
                Icon(Icons.Default.PersonAdd, contentDescription = null)
                Text("Nuevo Cliente", modifier = Modifier.padding(start = 8.dp))
            }
        }
        // Read once so the item count and the list the rows index into come from the same
        // snapshot.
        val clientes = listaClientes.value
        // weight(1f) gives the list whatever height the card, limit line and button leave in the
        // Column.
        LazyColumn(modifier = Modifier.weight(1f)) {
            items(clientes.size) { index ->
                ClienteListItem(index, clientes, editar, eliminar)
            }
        }
    }
}

/**
 * One client row. The name is always shown, while phone and address each appear only when they are
 * neither null nor empty. The two icon buttons forward to the edit and delete callbacks.
 */
@Composable
fun ClienteItem(cliente: Cliente, onEditar: () -> Unit, onEliminar: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(cliente.nombre, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            if (!cliente.telefono.isNullOrEmpty()) Text("Tel: ${cliente.telefono}", fontSize = 14.sp)
            if (!cliente.direccion.isNullOrEmpty()) Text(cliente.direccion!!, fontSize = 14.sp, color = Color.DarkGray)
        }
        IconButton(onClick = onEditar) {
            Icon(Icons.Default.Edit, contentDescription = "Editar ${cliente.nombre}", tint = Color(0xFF3F51B5))
        }
        IconButton(onClick = onEliminar) {
            Icon(Icons.Default.Delete, contentDescription = "Eliminar ${cliente.nombre}", tint = Color(0xFFD32F2F))
        }
    }
}
