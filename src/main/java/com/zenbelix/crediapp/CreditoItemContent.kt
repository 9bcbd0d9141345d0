/*
 * Renders one credit row of a lazy list by index. It looks up the credit in the held list and
 * builds select and delete callbacks bound to it. The select callback hands the four shared states
 * to seleccionarParaAbono. Both callbacks go to CreditoItem with the shared formatters.
 */
package com.zenbelix.crediapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.crediapp.models.Credito
import java.text.NumberFormat
import java.text.SimpleDateFormat

internal class CreditoItemContent(
    private val items: List<Credito>,
    private val currencyFormat: NumberFormat,
    private val dateFormat: SimpleDateFormat,
    private val creditoSeleccionado: MutableState<Credito?>,
    private val mostrarDialogoAbono: MutableState<Boolean>,
    private val valorAbono: MutableState<String>,
    private val mensajeError: MutableState<String>,
    private val confirmarEliminarCredito: (Credito) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException for an index outside items, so the list's item count
        // must come from this same list.
        val credito = items[index]
        // Keyed on credito, so the lambda is reused across recompositions and rebuilt only when
        // the row's credit changes.
        val onSeleccionar = remember(credito) {
            { seleccionarParaAbono(credito, creditoSeleccionado, mostrarDialogoAbono, valorAbono, mensajeError) }
        }
        val onEliminar = remember(credito) {
            { pedirEliminarCredito(confirmarEliminarCredito, credito) }
        }
        CreditoItem(
            credito = credito,
            currencyFormat = currencyFormat,
            dateFormat = dateFormat,
            onSeleccionar = onSeleccionar,
            onEliminar = onEliminar
        )
    }
}
