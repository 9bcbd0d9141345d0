/*
 * Loads one credit by id together with its client, then shows the shared payment form for it.
 * mostrarDialogoAbono starts true, and when the form sets it to false an effect calls
 * onAbonoRegistrado once. cargarCredito is the reload path handed to registrarAbono, and it opens
 * and closes dbManager around its two reads.
 */
package com.zenbelix.crediapp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import com.example.crediapp.database.DatabaseManager
import com.example.crediapp.models.Cliente
import com.example.crediapp.models.Credito
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The payment form of one credit as a screen of its own. A saved payment and CANCELAR both close
 * the form, and then onAbonoRegistrado returns to the dashboard.
 */
@Composable
fun RegistrarAbonoScreen(creditoId: Int, onAbonoRegistrado: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val dbManager = remember { DatabaseManager(context) }
    val teclado = LocalSoftwareKeyboardController.current
    val currencyFormat = remember {
        NumberFormat.getCurrencyInstance(Locale("es", "CO")).apply {
            maximumFractionDigits = 0
            minimumFractionDigits = 0
        }
    }
    val dateFormat = remember { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()) }
    val clienteSeleccionado = remember { mutableStateOf<Cliente?>(null) }
    val creditoSeleccionado = remember { mutableStateOf<Credito?>(null) }
    val valorAbono = remember { mutableStateOf("") }
    // Starts true because this screen is the form itself; it turning false is what triggers
    // leaving.
    val mostrarDialogoAbono = remember { mutableStateOf(true) }
    val mensajeError = remember { mutableStateOf("") }

    // If the credit is not found, both states stay null and the form never appears.
    val cargarCredito: () -> Job = {
        scope.launch {
            dbManager.open()
            try {
                creditoSeleccionado.value = dbManager.obtenerCreditoPorId(creditoId)
                clienteSeleccionado.value = creditoSeleccionado.value?.let { dbManager.obtenerClientePorId(it.idCliente) }
            } finally {
                dbManager.close()
            }
        }
    }
    LaunchedEffect(creditoId) { cargarCredito() }

    // The effect enters composition once when the flag turns false. Calling onAbonoRegistrado
    // directly here would repeat it on every recomposition.
    if (!mostrarDialogoAbono.value) {
        LaunchedEffect(Unit) { onAbonoRegistrado() }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // The form formats the credit's saldo, so it shows once the credit is loaded.
        if (creditoSeleccionado.value != null) CreditosScreenColumnContent(
            currencyFormat,
            { teclado?.hide() },
            {
                // This registrarAbono takes cargarCredito rather than a parsed amount and a credit
                // list, which sets it apart from the one CreditosScreen calls.
                registrarAbono(context, dbManager, dateFormat, cargarCredito, creditoSeleccionado, valorAbono,
                    mensajeError, mostrarDialogoAbono)
            },
            clienteSeleccionado, creditoSeleccionado, valorAbono, mostrarDialogoAbono, mensajeError
        )(this)
    }
}
