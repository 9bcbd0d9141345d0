/*
 * Builds the cards and controls for the reports list. Each takes values already held in
 * MutableState and reads them while composing, so a change to one of those states updates the
 * card. Count rows and payment rows share FilaResumen's label-and-value layout, and the
 * single-total cards share TotalCard, which differ only in title and colours. The date filter, the
 * search button and the empty-state text each check their own two pieces of state. The buttons
 * show the display strings, while the search and the empty-state text check the Date values.
 */
package com.zenbelix.crediapp

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.crediapp.models.Abono
import java.text.NumberFormat
import java.util.Date

// The items of InformesScreen's list, in the style of its cards.

@Composable
fun ResumenClientes(
    totalClientes: MutableState<Int>,
    creditosActivos: MutableState<Int>,
    creditosPagados: MutableState<Int>
) {
    // Three counts in one card, each read from its own state.
    Card(
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xfff3e5f5))
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text("CLIENTES Y CRÉDITOS", fontWeight = FontWeight.ExtraBold, fontSize = 16.sp, color = Color.Black)
            FilaResumen("Clientes", "${totalClientes.value}")
            FilaResumen("Créditos activos", "${creditosActivos.value}")
            FilaResumen("Créditos pagados", "${creditosPagados.value}")
        }
    }
}

/**
 * Label on the left and value on the right; SpaceBetween pushes them to opposite edges.
 */
@Composable
private fun FilaResumen(titulo: String, valor: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(titulo, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = Color(0xff424242))
        Text(valor, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = Color(0xff6a1b9a))
    }
}

@Composable
fun ResumenAbonos(currencyFormat: NumberFormat, totalAbonos: MutableState<Double>) {
    // The content comes from AbonosCardContent, which returns a ColumnScope extension invoked on
    // the Card's scope.
    Card(
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xffe8f5e9)),
        content = { AbonosCardContent(currencyFormat, totalAbonos)(this) }
    )
}

@Composable
fun ResumenPendiente(currencyFormat: NumberFormat, totalPendiente: MutableState<Double>) {
    // Same centred layout as the month card; only the title and the red colours differ.
    TotalCard("SALDO PENDIENTE", currencyFormat.format(totalPendiente.value), Color(0xffffebee), Color(0xffd32f2f))
}

@Composable
fun ResumenAbonosDelMes(currencyFormat: NumberFormat, abonosDelMes: MutableState<Double>) {
    TotalCard("ABONOS DEL MES", currencyFormat.format(abonosDelMes.value), Color(0xffe0f7fa), Color(0xff00838f))
}

@Composable
private fun TotalCard(titulo: String, valor: String, fondo: Color, color: Color) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        colors = CardDefaults.cardColors(containerColor = fondo)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(titulo, fontWeight = FontWeight.ExtraBold, fontSize = 16.sp, color = Color.Black)
            Text(valor, fontWeight = FontWeight.Bold, fontSize = 22.sp, color = color)
        }
    }
}

/** Two controls that open the date pickers; each shows the date chosen. */
@Composable
fun FiltroFechas(
    showDatePickerInicio: () -> Unit,
    showDatePickerFin: () -> Unit,
    fechaInicioDisplay: MutableState<String>,
    fechaFinDisplay: MutableState<String>
) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // An empty display string falls back to "Desde" and "Hasta", so the buttons read as
        // placeholders until a date is chosen.
        OutlinedButton(onClick = showDatePickerInicio, modifier = Modifier.weight(1f)) {
            Icon(Icons.Default.DateRange, contentDescription = null)
            Text(fechaInicioDisplay.value.ifEmpty { "Desde" }, modifier = Modifier.padding(start = 4.dp))
        }
        OutlinedButton(onClick = showDatePickerFin, modifier = Modifier.weight(1f)) {
            Icon(Icons.Default.DateRange, contentDescription = null)
            Text(fechaFinDisplay.value.ifEmpty { "Hasta" }, modifier = Modifier.padding(start = 4.dp))
        }
    }
}

@Composable
fun BotonBuscar(
    buscarAbonos: () -> Unit,
    context: Context,
    fechaInicio: MutableState<Date?>,
    fechaFin: MutableState<Date?>
) {
    // Searches only when both Date values are set; with either one null it shows a short Toast
    // instead and never calls buscarAbonos.
    Button(
        onClick = {
            if (fechaInicio.value == null || fechaFin.value == null) {
                Toast.makeText(context, "Selecciona la fecha inicial y la final", Toast.LENGTH_SHORT).show()
            } else {
                buscarAbonos()
            }
        },
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xff1976d2))
    ) {
        Text("Buscar abonos", fontWeight = FontWeight.Bold)
    }
}

@Composable
fun SinAbonos(fechaInicio: MutableState<Date?>, fechaFin: MutableState<Date?>) {
    // Uses the same both-dates check as BotonBuscar: a missing date asks for dates, and otherwise
    // the range simply had no payments.
    Text(
        text = if (fechaInicio.value == null || fechaFin.value == null) {
            "Selecciona las dos fechas para ver los abonos"
        } else {
            "No hay abonos en el rango de fechas seleccionado"
        },
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        color = Color.Gray,
        textAlign = TextAlign.Center
    )
}

@Composable
fun AbonoItem(abono: Abono, currencyFormat: NumberFormat) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xfffafafa))
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
            // The payment date is shown exactly as stored, and null shows as an empty string.
            Text("Fecha: ${abono.fechaAbono ?: ""}", fontSize = 14.sp, fontWeight = FontWeight.Bold)
            FilaResumen("Abono", currencyFormat.format(abono.valorAbono))
            FilaResumen("Saldo anterior", currencyFormat.format(abono.saldoAnterior))
            FilaResumen("Saldo posterior", currencyFormat.format(abono.saldoPosterior))
        }
    }
}
