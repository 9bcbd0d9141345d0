/*
 * Draws a full-width column with 16 dp of padding and centred content. It holds a bold black
 * heading over the sales total, which is formatted with the given NumberFormat in a larger font
 * and a fixed accent colour.
 */
package com.zenbelix.crediapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat

/**
 * Renders the sales total. Takes the state rather than a Double so the value is read only here,
 * inside the card.
 */
class VentasCardContent(private val currencyFormat: NumberFormat, private val totalVentas: MutableState<Double>) {
    /**
     * As an operator, invoke lets an instance be called like a function inside a layout. Because
     * totalVentas.value is read during composition, writing a new value to that state makes
     * Compose recompose this content.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "TOTAL VENTAS",
                fontWeight = FontWeight.ExtraBold,
                fontSize = 16.sp,
                color = Color.Black
            )
            // The NumberFormat's locale decides the currency symbol and the separators, so the
            // shown text for one Double depends on how currencyFormat was built.
            Text(
                text = currencyFormat.format(totalVentas.value),
                fontWeight = FontWeight.Bold,
                fontSize = 22.sp,
                color = Color(0xffe65100)
            )
        }
    }

}
