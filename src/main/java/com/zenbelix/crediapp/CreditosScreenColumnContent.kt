/*
 * Renders a scrollable form for recording a payment against the selected credit: it shows the
 * client name, the credit detail and the pending balance, and previews the balance after the typed
 * amount. All state lives in MutableState holders passed in by the caller, so the typed amount and
 * the values cleared on cancel are shared with the caller, and each recomposition re-reads them.
 * Saving goes through the registrarAbono callback. It is reached from the keyboard Done action or
 * the Guardar button, and both apply the same test that the amount is positive and within the
 * balance.
 */
package com.zenbelix.crediapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.crediapp.models.Cliente
import com.example.crediapp.models.Credito

import java.text.NumberFormat

/**
 * Holds a currency formatter, two callbacks and the shared state holders. invoke is the composable
 * entry point that reads and writes those holders on every recomposition.
 */
internal class CreditosScreenColumnContent(
    private val currencyFormat: NumberFormat,
    private val ocultarTeclado: () -> Unit,
    private val registrarAbono: () -> Unit,
    private val clienteSeleccionado: MutableState<Cliente?>,
    private val creditoSeleccionado: MutableState<Credito?>,
    private val valorAbono: MutableState<String>,
    private val mostrarDialogoAbono: MutableState<Boolean>,
    private val mensajeError: MutableState<String>,
) {

    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // The column fills the width and scrolls vertically, so the buttons and the error text
        // stay reachable when the soft keyboard takes up space.
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally, content = {
                Text(text = "REGISTRAR ABONO", modifier = Modifier.padding(bottom = 16.dp), color = Color(0xFF0D47A1), fontSize = 18.sp, fontWeight = FontWeight.ExtraBold
                )
                val cliente = clienteSeleccionado.value
                Text(text = "Cliente: ${cliente?.nombre}", modifier = Modifier.padding(bottom = 8.dp), fontSize = 16.sp, fontWeight = FontWeight.Bold
                )
                Text(text = "Detalle: ${creditoSeleccionado.value?.detalle ?: "Sin detalle"}", modifier = Modifier.padding(bottom = 8.dp), fontSize = 16.sp, fontWeight = FontWeight.Bold
                )
                Text(text = "Saldo Pendiente: ${currencyFormat.format(creditoSeleccionado.value?.saldo)}", modifier = Modifier.padding(bottom = 16.dp), color = Color(0xFFD32F2F), fontSize = 16.sp, fontWeight = FontWeight.Bold
                )

                OutlinedTextField(value = valorAbono.value,
                onValueChange = { valorAbono.value = it },
                label = { Text("Valor del abono") },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(
                    onDone = {
                        ocultarTeclado() // Cierra el teclado nativo
                        val montoAbono = valorAbono.value.toIntOrNull() ?: 0

                        if (montoAbono > 0 && montoAbono <= (creditoSeleccionado.value?.saldo ?: 0.0)) {
                            // The keyboard is hidden before the check. The text is parsed as an
                            // Int, so blank, non-numeric or decimal input such as "12.5" becomes 0
                            // and is rejected. With a saldo of 300.0, "500" is refused and "300"
                            // reaches registrarAbono.
                            registrarAbono()
                        }
                    }
                ),
                modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp))

                // Cálculo del saldo proyectado
                val nAbono = valorAbono.value.toIntOrNull() ?: 0
                val nSaldoActual = creditoSeleccionado.value?.saldo ?: 0.0
                val nSaldoNuevo = nSaldoActual - nAbono

                // LA LÓGICA CALCULA EN TIEMPO REAL:
                val esValido = nAbono > 0 && nAbono <= nSaldoActual

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // nSaldoNuevo, computed above, is the current saldo minus the parsed amount,
                    // and esValido repeats the Done-action test so the preview and the Guardar
                    // button agree with it.
                    Text("Nuevo Saldo:", fontSize = 16.sp, fontWeight = FontWeight.Bold)

                    // The amount is shown only when valid and otherwise reads "---". The colour is
                    // red while the result is above zero and green at zero or below. For example,
                    // a saldo of 1000.0 with 400 typed shows 600 in red, and 1000 typed shows 0 in
                    // green. With an invalid or empty amount, nSaldoNuevo equals the saldo, so the
                    // dashes are red.
                    Text(
                        text = if (esValido) currencyFormat.format(nSaldoNuevo) else "---",
                        color = if (nSaldoNuevo > 0) Color(0xFFD32F2F) else Color(0xFF006600),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // Cancel closes the dialog and clears the selected credit, the typed amount
                    // and any error, but leaves clienteSeleccionado as it is.
                    OutlinedButton(
                        onClick = {
                            mostrarDialogoAbono.value = false
                            creditoSeleccionado.value = null // Limpia el crédito seleccionado
                            valorAbono.value = ""             // Limpia el campo del monto
                            mensajeError.value = ""           // Quita cualquier alerta de error previa
                        },
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = Color(0xFF757575)
                        )
                    ) {
                        Text("CANCELAR")
                    }

                    // It is disabled whenever esValido is false, so a click can only reach
                    // registrarAbono with a positive amount that does not exceed the saldo.
                    Button(
                        onClick = { registrarAbono() },
                        enabled = esValido, // EL BOTÓN SE DESACTIVA SI ES INVÁLIDO
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF4CAF50)
                        )
                    ) {
                        Text("Guardar")
                    }
                }
                if (mensajeError.value.isNotBlank()) {
                    // The message appears below the buttons only while mensajeError holds
                    // non-blank text. Cancel resets it to empty, which hides it.
                    Text(
                        text = mensajeError.value,
                        color = Color.Red,
                        fontSize = 14.sp,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                }
            })
    }
}
