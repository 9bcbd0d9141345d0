/*
 * Wraps the profit card body in a full-width Material3 card for a lazy list item. It passes on the
 * shared formatter and totalGanancia state without reading either one itself.
 */
package com.zenbelix.crediapp

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.text.NumberFormat

class GananciaItem(private val currencyFormat: NumberFormat, private val totalGanancia: MutableState<Double>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Card(
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color(0xffe3f2fd)
            ),
            content = { GananciaCardContent(currencyFormat, totalGanancia)(this) }
        )
    }

}
