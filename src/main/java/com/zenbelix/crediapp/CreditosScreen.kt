/*
 * Lets the user choose a client from a dropdown, lists that client's credits, adds new ones
 * through an inline form, records payments in a dialog and deletes credits after a confirmation.
 * The clients load when the screen starts and again whenever clienteId changes; a non-null
 * clienteId preselects the matching client. cargarCreditos is the one reload path; the selector,
 * the delete confirmation and the start-up effect all call it. Each direct database access opens
 * dbManager and closes it in a finally block, so a failing query still releases it. Payment and
 * deletion are driven by nullable state: a non-null credit in creditoSeleccionado or
 * creditoAEliminar, together with its flag where there is one, shows the matching dialog.
 */
package com.zenbelix.crediapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.crediapp.database.DatabaseManager
import com.example.crediapp.models.Cliente
import com.example.crediapp.models.Credito
import com.example.crediapp.utils.PremiumUtils
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Créditos tab: pick a client (or start with clienteId), add credits, pay them in a dialog and
 * delete them after a confirmation.
 */
@Composable
fun CreditosScreen(clienteId: Int? = null) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val dbManager = remember { DatabaseManager(context) }
    val isPremium = remember { PremiumUtils.isPremium(context) }
    val teclado = LocalSoftwareKeyboardController.current
    // Colombian peso format with zero fraction digits. NumberFormat rounds with HALF_EVEN, so
    // 1500.6 prints as 1501 and 2500.5 as 2500.
    val currencyFormat = remember {
        NumberFormat.getCurrencyInstance(Locale("es", "CO")).apply {
            maximumFractionDigits = 0
            minimumFractionDigits = 0
        }
    }
    // dateFormat is for display in the rows. dateTimeFormat uses the same pattern CreditoItem
    // parses and is what registrarAbono receives.
    val dateFormat = remember { SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()) }
    val dateTimeFormat = remember { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()) }

    val clientes = remember { mutableStateOf<List<Cliente>>(emptyList()) }
    // Open state of the client dropdown; picking a client or dismissing the menu sets it back to
    // false.
    val expanded = remember { mutableStateOf(false) }
    val clienteSeleccionado = remember { mutableStateOf<Cliente?>(null) }
    val listaCreditos = remember { mutableStateOf<List<Credito>>(emptyList()) }
    val creditosCreados = remember { mutableStateOf(0) }
    // Handed to guardarCredito along with the list and the created count.
    val puedeCrearCredito = remember { mutableStateOf(true) }
    val mostrarFormulario = remember { mutableStateOf(false) }
    val detalleCredito = remember { mutableStateOf("") }
    val valorCompra = remember { mutableStateOf("") }
    val valorVenta = remember { mutableStateOf("") }
    // The credit whose payment dialog is open. The dialog shows only while both this and
    // mostrarDialogoAbono are set.
    val creditoSeleccionado = remember { mutableStateOf<Credito?>(null) }
    val mostrarDialogoAbono = remember { mutableStateOf(false) }
    val valorAbono = remember { mutableStateOf("") }
    val mensajeError = remember { mutableStateOf("") }
    // Non-null while the delete confirmation is showing; set from a row's delete action.
    val creditoAEliminar = remember { mutableStateOf<Credito?>(null) }

    // With no client selected the list becomes empty, but the created count is still read, so the
    // free-version line stays current.
    val cargarCreditos: () -> Job = {
        scope.launch {
            dbManager.open()
            try {
                listaCreditos.value = clienteSeleccionado.value?.let { dbManager.obtenerCreditosPorCliente(it.id) } ?: emptyList()
                creditosCreados.value = dbManager.obtenerCreditosCreados()
            } finally {
                dbManager.close()
            }
        }
    }

    // Runs again when the dashboard passes a different clienteId. An id not found in the list sets
    // the selection to null, while a null clienteId keeps the current selection. The database is
    // closed before cargarCreditos launches its own open and close.
    LaunchedEffect(clienteId) {
        dbManager.open()
        try {
            clientes.value = dbManager.obtenerClientes()
            if (clienteId != null) clienteSeleccionado.value = clientes.value.find { it.id == clienteId }
        } finally {
            dbManager.close()
        }
        cargarCreditos()
    }
    // The block's result from CloseDatabaseOnDispose runs when the screen leaves composition.
    DisposableEffect(Unit) { CloseDatabaseOnDispose(dbManager) }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        ExposedDropdownMenuBox(
            expanded = expanded.value,
            onExpandedChange = { expanded.value = it },
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
        ) {
            // Read-only, so typing cannot change it. menuAnchor places the menu under this field.
            TextField(
                value = clienteSeleccionado.value?.nombre ?: "Seleccione un cliente",
                onValueChange = {},
                readOnly = true,
                label = { Text("Cliente") },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
                modifier = Modifier.menuAnchor().fillMaxWidth(),
                colors = ExposedDropdownMenuDefaults.textFieldColors()
            )
            ExposedDropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
                // Choosing a client closes the menu, hides any open form and reloads the credits
                // for the new selection.
                clientes.value.forEach { cliente ->
                    DropdownMenuItem(
                        text = { Text(cliente.nombre) },
                        onClick = {
                            clienteSeleccionado.value = cliente
                            expanded.value = false
                            mostrarFormulario.value = false
                            cargarCreditos()
                        }
                    )
                }
            }
        }

        if (!isPremium) {
            Text(
                PremiumUtils.getMensajeLimiteCreditos(context, creditosCreados.value),
                color = Color(0xFFD32F2F),
                fontSize = 12.sp,
                modifier = Modifier.padding(bottom = 8.dp)
            )
        }

        // Toggles the inline form, and is offered only once a client is chosen.
        if (clienteSeleccionado.value != null) {
            Button(
                onClick = { mostrarFormulario.value = !mostrarFormulario.value },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF3F51B5))
            ) {
                Text(if (mostrarFormulario.value) "Ocultar formulario" else "Nuevo Crédito")
            }
        }

        // Both conditions are checked, so the form never shows without a client to save the credit
        // against.
        if (mostrarFormulario.value && clienteSeleccionado.value != null) {
            Card(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                Column(modifier = Modifier.padding(12.dp)) {
                    OutlinedTextField(
                        value = detalleCredito.value,
                        onValueChange = { detalleCredito.value = it },
                        label = { Text("Detalle") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    // KeyboardType.Number only asks for a numeric keyboard; the field still
                    // accepts any text.
                    OutlinedTextField(
                        value = valorCompra.value,
                        onValueChange = { valorCompra.value = it },
                        label = { Text("Valor compra") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = valorVenta.value,
                        onValueChange = { valorVenta.value = it },
                        label = { Text("Valor venta") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
                    )
                    // Called directly on the click rather than through scope.launch, and given the
                    // list and count states so it can update them.
                    Button(
                        onClick = {
                            guardarCredito(dbManager, isPremium, context, valorCompra, valorVenta, clienteSeleccionado,
                                detalleCredito, mostrarFormulario, listaCreditos, creditosCreados, puedeCrearCredito)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50))
                    ) {
                        Text("Guardar")
                    }
                }
            }
        }

        // Snapshot read so the count and the indexed rows agree.
        val creditos = listaCreditos.value
        LazyColumn(modifier = Modifier.weight(1f)) {
            // Built with all the payment-dialog states; its last lambda stores the chosen credit
            // in creditoAEliminar, which opens the AlertDialog below.
            val itemContent = CreditoItemContent(creditos, currencyFormat, dateFormat, creditoSeleccionado,
                mostrarDialogoAbono, valorAbono, mensajeError) { creditoAEliminar.value = it }
            // Rows are keyed by credit id, and LazyColumn requires unique keys, so two credits
            // with the same id would fail. NullContentType gives every row the same content type.
            items(creditos.size, ItemKey({ it.id }, creditos), ItemContentType(NullContentType, creditos)) { index ->
                itemContent(this, index)
            }
        }
    }

    if (mostrarDialogoAbono.value && creditoSeleccionado.value != null) {
        // Dismissing clears both the flag and the selected credit, so a later opening starts
        // fresh.
        Dialog(onDismissRequest = {
            mostrarDialogoAbono.value = false
            creditoSeleccionado.value = null
        }) {
            Card(modifier = Modifier.fillMaxWidth()) {
                // Returns a ColumnScope extension that is invoked on the Card's content scope.
                CreditosScreenColumnContent(
                    currencyFormat,
                    { teclado?.hide() },
                    {
                        // The amount is parsed as a plain Int, and anything unparseable becomes 0.
                        // For example, "1.000", "" and "abc" all pass 0, while "1000" passes 1000.
                        registrarAbono(dbManager, valorAbono.value.toIntOrNull() ?: 0, dateTimeFormat, context,
                            creditoSeleccionado, valorAbono, mostrarDialogoAbono, mensajeError, clienteSeleccionado,
                            listaCreditos)
                    },
                    clienteSeleccionado, creditoSeleccionado, valorAbono, mostrarDialogoAbono, mensajeError
                )(this)
            }
        }
    }

    // Shows the confirmation only while a credit is pending deletion.
    creditoAEliminar.value?.let { credito ->
        AlertDialog(
            onDismissRequest = { creditoAEliminar.value = null },
            title = { Text("Eliminar crédito") },
            text = { Text("¿Eliminar el crédito \"${credito.detalle}\" y sus abonos?") },
            confirmButton = {
                TextButton(onClick = {
                    creditoAEliminar.value = null
                    dbManager.open()
                    try {
                        // The dialog state is cleared before the delete, so the dialog closes even
                        // if eliminarCredito throws. In that case cargarCreditos is skipped and
                        // the list is not reloaded.
                        dbManager.eliminarCredito(credito.id)
                    } finally {
                        dbManager.close()
                    }
                    cargarCreditos()
                }) { Text("Eliminar", color = Color(0xFFD32F2F)) }
            },
            dismissButton = {
                TextButton(onClick = { creditoAEliminar.value = null }) { Text("Cancelar") }
            }
        )
    }
}

/**
 * One credit card. The stored date is parsed with a Locale.US parser and reformatted through
 * dateFormat. If parsing fails, the raw text is shown, and a null date shows as empty. The card
 * colour and the estado colour depend on whether the credit is paid. Saldo and Abonado are shown
 * as stored, not computed here.
 */
@Composable
fun CreditoItem(
    credito: Credito,
    currencyFormat: NumberFormat,
    dateFormat: SimpleDateFormat,
    onSeleccionar: () -> Unit,
    onEliminar: () -> Unit
) {
    // fecha_credito is stored as "yyyy-MM-dd HH:mm:ss"; it is shown in dateFormat.
    val fecha = credito.fechaCredito?.let { texto ->
        runCatching { dateFormat.format(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(texto)!!) }
            .getOrDefault(texto)
    } ?: ""
    // Exact, case-sensitive comparison: any estado other than "Pagado" gets the amber card and the
    // orange estado text.
    val pagado = credito.estado == "Pagado"
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        colors = CardDefaults.cardColors(containerColor = if (pagado) Color(0xFFE8F5E9) else Color(0xFFFFF8E1))
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(credito.detalle, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text("Fecha: $fecha", fontSize = 12.sp, color = Color.DarkGray)
                Text("Valor venta: ${currencyFormat.format(credito.valorVenta)}", fontSize = 14.sp)
                Text("Abonado: ${currencyFormat.format(credito.abono)}", fontSize = 14.sp, color = Color(0xFF006600))
                Text("Saldo: ${currencyFormat.format(credito.saldo)}", fontSize = 14.sp, color = Color(0xFFD32F2F))
                Text(
                    "Estado: ${credito.estado}",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    color = if (pagado) Color(0xFF2E7D32) else Color(0xFFE65100)
                )
            }
            IconButton(onClick = onSeleccionar) {
                Icon(Icons.Default.Payments, contentDescription = "Abonar ${credito.detalle}", tint = Color(0xFF2E7D32))
            }
            IconButton(onClick = onEliminar) {
                Icon(Icons.Default.Delete, contentDescription = "Eliminar ${credito.detalle}", tint = Color(0xFFD32F2F))
            }
        }
    }
}

/** Selects the credit for the payment dialog with an empty amount and no error, and opens it. */
fun seleccionarParaAbono(
    credito: Credito,
    creditoSeleccionado: MutableState<Credito?>,
    mostrarDialogoAbono: MutableState<Boolean>,
    valorAbono: MutableState<String>,
    mensajeError: MutableState<String>
) {
    creditoSeleccionado.value = credito
    valorAbono.value = ""
    mensajeError.value = ""
    mostrarDialogoAbono.value = true
}

/** Asks for the confirmation before the credit is deleted. */
fun pedirEliminarCredito(confirmarEliminarCredito: (Credito) -> Unit, credito: Credito) {
    // Forwards the credit unchanged; the caller's callback decides how the confirmation is shown.
    confirmarEliminarCredito(credito)
}
