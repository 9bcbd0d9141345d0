/*
 * Shows a client picker, a summary of the chosen client's unpaid credits, a list of those credits
 * and a dialog that records a payment (abono) against one of them. All state is remembered Compose
 * state local to DeudasScreen. The database is reached through one remembered DatabaseManager,
 * which each load or write opens first and closes in a finally block. The first composition loads
 * the clients. Choosing a client runs actualizarCreditosPendientes, which fills the list and the
 * pending total. "Abonar" stores a credit and opens the dialog, where registrarAbono validates the
 * amount, writes the new abono and date, and reloads the list. Errors are logged and shown as
 * toasts instead of being thrown.
 */
package com.zenbelix.crediapp

import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.navigation.NavController
import com.example.crediapp.database.DatabaseManager
import com.example.crediapp.models.Cliente
import com.example.crediapp.models.Credito
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * All state here uses remember rather than rememberSaveable, so the selection, list and dialog
 * input reset whenever this composable leaves the composition.
 */
@Composable
fun DeudasScreen(navController: NavController? = null) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so recompositions reuse one manager, and every coroutine below wraps its own work
    // in open and close.
    val dbManager = remember { DatabaseManager(context) }
    // Peso format for Colombia with no fraction digits, so an amount such as 12500.4 is rounded to
    // whole pesos with no decimal part.
    val currencyFormatter = remember {
        NumberFormat.getCurrencyInstance(Locale("es", "CO")).apply {
            maximumFractionDigits = 0
            minimumFractionDigits = 0
        }
    }
    // Stored dates keep ASCII digits, as CURRENT_TIMESTAMP writes them, so they sort as text.
    val dateFormatter = remember { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US) }
    // Filled once by the LaunchedEffect below and only read by the dropdown.
    var clientes by remember { mutableStateOf<List<Cliente>>(emptyList()) }
    // Holds only the selected client's credits with saldo above zero; the list and the summary
    // card both read it.
    var creditosPendientes by remember { mutableStateOf<List<Credito>>(emptyList()) }
    // Stays null until a client is picked; the list title, the empty message and the reload all
    // check it.
    var clienteSeleccionado by remember { mutableStateOf<Cliente?>(null) }
    var expandedCliente by remember { mutableStateOf(false) }
    // Sum of saldo over creditosPendientes, set in the same step as that list so the two stay
    // consistent.
    var montoTotalPendiente by remember { mutableStateOf(0.0) }
    var showAbonoDialog by remember { mutableStateOf(false) }
    // Copy of the credit whose "Abonar" was pressed; the dialog shows only while this is non-null
    // and showAbonoDialog is true.
    var creditoSeleccionado by remember { mutableStateOf<Credito?>(null) }
    // Raw text typed by the user; it is parsed only when "Registrar Abono" is pressed.
    var montoAbono by remember { mutableStateOf("") }
    // An empty string means no error; the text field's isError and the red message both derive
    // from it.
    var errorAbono by remember { mutableStateOf("") }

    // Keyed on Unit, so it runs once when the screen enters composition and loads only the client
    // list; credits wait for a selection.
    LaunchedEffect(Unit) {
        dbManager.open()
        try {
            clientes = dbManager.obtenerClientes()
            // Cargar vacío hasta que se seleccione un cliente
            creditosPendientes = emptyList()
            montoTotalPendiente = 0.0
        } catch (e: Exception) {
            Log.e("DeudasScreen", "Error al cargar datos: ${e.message}")
            Toast.makeText(context, "Error al cargar datos: ${e.message}", Toast.LENGTH_LONG).show()
        } finally {
            dbManager.close()
        }
    }

    // The lambda launches a coroutine and reads clienteSeleccionado when that coroutine runs, so
    // callers must set the client before calling it, as the dropdown's onClick does.
    val actualizarCreditosPendientes = {
        scope.launch {
            dbManager.open()
            try {
                if (clienteSeleccionado == null) {
                    creditosPendientes = emptyList()
                    montoTotalPendiente = 0.0
                } else {
                    val credits = dbManager.obtenerCreditosPorCliente(clienteSeleccionado!!.id)
                    // Only credits with saldo above zero are kept, so fully paid credits
                    // disappear from the list and from every total. Dates written by this screen
                    // use yyyy-MM-dd HH:mm:ss, and text in that pattern sorts in time order.
                    creditosPendientes = credits.filter { it.saldo > 0 }.sortedByDescending { it.fechaCredito }
                    // For example, two pending credits with saldo 30000 and 20000 give a total of
                    // 50000.
                    montoTotalPendiente = creditosPendientes.sumOf { it.saldo }
                }
            } catch (e: Exception) {
                Log.e("DeudasScreen", "Error al actualizar créditos pendientes: ${e.message}")
                Toast.makeText(context, "Error al cargar deudas: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally {
                dbManager.close()
            }
        }
    }

    // A validation failure sets errorAbono and returns with the dialog still open; the finally
    // block still closes the database on that early return. Success closes the dialog and clears
    // its fields.
    val registrarAbono = {
        scope.launch {
            dbManager.open()
            try {
                // Dots in groups of three are thousands separators, as the peso format shows
                // them: "5.000" is 5000. Otherwise a dot is the decimal point, and "5,000" or
                // blank input becomes null.
                val abono = (if (montoAbono.matches(Regex("\\d{1,3}(\\.\\d{3})+"))) montoAbono.replace(".", "") else montoAbono).toDoubleOrNull()
                // Zero and negative amounts get the same message as unparseable text.
                if (abono == null || abono <= 0) {
                    errorAbono = "Monto inválido"
                    return@launch
                }
                // The check uses the saldo captured in creditoSeleccionado when "Abonar"
                // was pressed; it is not read again from the database before writing.
                if (abono > creditoSeleccionado!!.saldo) {
                    errorAbono = "Monto excede saldo pendiente"
                    return@launch
                }
                // The stored abono is the running total, not the increment: a previous abono of
                // 10000 plus a payment of 5000 writes 15000.
                val nuevoAbono = creditoSeleccionado!!.abono + abono
                dbManager.actualizarCreditoAbono(creditoId = creditoSeleccionado!!.id, nuevoAbono = nuevoAbono)
                // Stamps the credit with the current time, formatted by dateFormatter so it
                // matches the stored text pattern.
                dbManager.actualizarFecha(creditoId = creditoSeleccionado!!.id, fecha = dateFormatter.format(Date()))
                // Starts a separate coroutine that reloads the list and totals from the database
                // after the writes above.
                actualizarCreditosPendientes()
                Toast.makeText(context, "Abono registrado con éxito", Toast.LENGTH_SHORT).show()
                showAbonoDialog = false
                montoAbono = ""
                errorAbono = ""
                // Clearing creditoSeleccionado also hides the dialog, since the dialog's condition
                // needs it non-null.
                creditoSeleccionado = null
            } catch (e: Exception) {
                Log.e("DeudasScreen", "Error al registrar abono: ${e.message}")
                Toast.makeText(context, "Error al registrar abono: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally {
                dbManager.close()
            }
        }
    }

    // Vertical order: client selector, summary card, optional title, scrolling list, then the
    // empty message when the list is empty.
    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        // Selector de cliente
        ExposedDropdownMenuBox(
            expanded = expandedCliente,
            onExpandedChange = { expandedCliente = it },
            modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp)
        ) {
            // Read-only field whose onValueChange ignores input; it only shows the chosen name or
            // the placeholder and anchors the menu.
            TextField(
                value = clienteSeleccionado?.nombre ?: "Seleccione un cliente",
                onValueChange = {},
                readOnly = true,
                label = { Text("Cliente") },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandedCliente) },
                modifier = Modifier.menuAnchor().fillMaxWidth(),
                colors = ExposedDropdownMenuDefaults.textFieldColors()
            )
            ExposedDropdownMenu(
                expanded = expandedCliente,
                onDismissRequest = { expandedCliente = false },
                modifier = Modifier.fillMaxWidth()
            ) {
                // Each item sets the client and closes the menu before starting the reload,
                // because the reload reads clienteSeleccionado.
                clientes.forEach { cliente ->
                    DropdownMenuItem(
                        text = { Text(cliente.nombre) },
                        onClick = {
                            clienteSeleccionado = cliente
                            expandedCliente = false
                            actualizarCreditosPendientes()
                        }
                    )
                }
            }
        }

        // Resumen de totales
        Card(
            modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFFF5F5F5))
        ) {
            // Total Vendido and Total Abonado are summed from creditosPendientes on every
            // recomposition, while Saldo Pendiente uses montoTotalPendiente, which is computed
            // when the list loads.
            Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                Text("RESUMEN DE CRÉDITOS", fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, color = Color(0xFF0D47A1), modifier = Modifier.padding(bottom = 12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text("Total Créditos", fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, color = Color(0xFF212121))
                    // Counts pending credits only, so it reads 0 before any client is chosen.
                    Text("${creditosPendientes.size}", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color(0xFF1565C0))
                }
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text("Total Vendido", fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, color = Color(0xFF212121))
                    Text(currencyFormatter.format(creditosPendientes.sumOf { it.valorVenta }), fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color(0xFFE65100))
                }
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text("Total Abonado", fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, color = Color(0xFF212121))
                    Text(currencyFormatter.format(creditosPendientes.sumOf { it.abono }), fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color(0xFF006600))
                }
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text("Saldo Pendiente", fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, color = Color(0xFF212121))
                    // Reads the stored total rather than summing again; it changes only when
                    // actualizarCreditosPendientes runs.
                    Text(currencyFormatter.format(montoTotalPendiente), fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color(0xFFD32F2F))
                }
            }
        }

        // Título de lista de deudas pendientes
        if (clienteSeleccionado != null) {
            // The heading appears only after a client is chosen, even if that client has no
            // pending credits.
            Text(
                "CRÉDITOS PENDIENTES",
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold,
                color = Color(0xFFFA2208),
                modifier = Modifier.padding(bottom = 8.dp)
            )
        }

        // Lista de deudas pendientes
        LazyColumn(modifier = Modifier.weight(1f)) {
            // Items are identified by position because no key is given; each card shows one
            // pending credit.
            items(creditosPendientes) { credito ->
                Card(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFFAFAFA))
                ) {
                    Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                        // fechaCredito is shown exactly as stored, without going through
                        // dateFormatter.
                        Text(
                            "Fecha Crédito: ${credito.fechaCredito}",
                            fontSize = 14.sp,
                            color = Color.Black,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text("Valor Venta", fontSize = 12.sp, color = Color.DarkGray, fontWeight = FontWeight.Bold)
                                Spacer(modifier = Modifier.height(4.dp))
                                Text("Abono", fontSize = 12.sp, color = Color.DarkGray, fontWeight = FontWeight.Bold)
                                Spacer(modifier = Modifier.height(4.dp))
                                Text("Saldo", fontSize = 12.sp, color = Color.DarkGray, fontWeight = FontWeight.Bold)
                            }
                            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.End) {
                                Text(currencyFormatter.format(credito.valorVenta), fontSize = 12.sp, color = Color.DarkGray, fontWeight = FontWeight.Bold)
                                Spacer(modifier = Modifier.height(4.dp))
                                Text(currencyFormatter.format(credito.abono), fontSize = 12.sp, color = Color(0xFF1EA4BC), fontWeight = FontWeight.Bold)
                                Spacer(modifier = Modifier.height(4.dp))
                                Text(currencyFormatter.format(credito.saldo), fontSize = 12.sp, color = Color(0xFFFF0000), fontWeight = FontWeight.Bold)
                            }
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                        // Stores this credit and clears any earlier amount or error before opening
                        // the dialog, so input from a different credit never carries over.
                        Button(
                            onClick = {
                                creditoSeleccionado = credito
                                showAbonoDialog = true
                                montoAbono = ""
                                errorAbono = ""
                            },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF00C700))
                        ) {
                            Text("Abonar", color = Color.Black, fontWeight = FontWeight.ExtraBold)
                        }
                    }
                }
            }
        }

        // Mensaje si no hay créditos pendientes o cliente no seleccionado
        if (creditosPendientes.isEmpty()) {
            // Uses weight(1f) like the list above, so the two split the remaining height and the
            // message sits centered in its share.
            Box(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentAlignment = Alignment.Center
            ) {
                // Tells apart "no client yet" from "client with nothing pending".
                Text(
                    text = if (clienteSeleccionado != null) "No hay deudas pendientes para ${clienteSeleccionado!!.nombre}" else "Seleccione un cliente para ver sus deudas pendientes",
                    color = Color.Gray,
                    modifier = Modifier.padding(16.dp),
                    textAlign = TextAlign.Center,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }

    // Diálogo de abono
    if (showAbonoDialog && creditoSeleccionado != null) {
        // Dismissing by tapping outside or pressing back resets the same four fields as
        // "Cancelar", so the next dialog starts empty.
        Dialog(onDismissRequest = {
            showAbonoDialog = false
            creditoSeleccionado = null
            montoAbono = ""
            errorAbono = ""
        }) {
            Card(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                shape = MaterialTheme.shapes.medium
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("Abonar a Crédito", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    // These values come from the copy taken when "Abonar" was pressed and are not
                    // read again while the dialog is open.
                    Text("Fecha Crédito: ${creditoSeleccionado!!.fechaCredito}", fontSize = 14.sp)
                    Text("Valor Venta: ${currencyFormatter.format(creditoSeleccionado!!.valorVenta)}", fontSize = 14.sp)
                    Text("Saldo Pendiente: ${currencyFormatter.format(creditoSeleccionado!!.saldo)}", fontSize = 14.sp, color = Color.Red)
                    // Each keystroke clears errorAbono, so the red message disappears as soon as
                    // the user edits the amount.
                    TextField(
                        value = montoAbono,
                        onValueChange = { montoAbono = it; errorAbono = "" },
                        label = { Text("Monto del Abono") },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        singleLine = true,
                        isError = errorAbono.isNotEmpty()
                    )
                    // Shown only after a failed validation in registrarAbono.
                    if (errorAbono.isNotEmpty()) {
                        Text(errorAbono, color = Color.Red, fontSize = 12.sp, modifier = Modifier.padding(bottom = 16.dp))
                    }
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        // Cancelling writes nothing to the database and only resets the dialog
                        // state.
                        Button(onClick = {
                            showAbonoDialog = false
                            creditoSeleccionado = null
                            montoAbono = ""
                            errorAbono = ""
                        }) { Text("Cancelar") }
                        Spacer(modifier = Modifier.width(8.dp))
                        // The dialog stays open until registrarAbono succeeds; on a validation
                        // error it remains visible with the message under the field.
                        Button(
                            onClick = { registrarAbono() },
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF00C700))
                        ) { Text("Registrar Abono") }
                    }
                }
            }
        }
    }
}
