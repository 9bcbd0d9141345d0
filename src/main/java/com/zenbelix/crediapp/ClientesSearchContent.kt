/*
 * Draws the client search panel: a heading, a text field bound to the shared search state, and two
 * buttons. Typing only updates that state. A search runs only when the search icon, the keyboard's
 * search action or the Buscar button is pressed, and each of these first hides the keyboard and
 * then calls the supplied search launcher. Limpiar empties the text and reloads clients through
 * the other launcher. The Jobs that both launchers return are ignored here.
 */
package com.zenbelix.crediapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job

/**
 * Declared on ColumnScope, so it can only be placed inside a Column. The caller supplies the
 * colors, the keyboard hider and the two launchers that return a Job.
 */
@Composable
fun ColumnScope.ClientesSearchContent(
    textColor: Color,
    ocultarTeclado: () -> Unit,
    buscarClientes: () -> Job,
    coloresCampo: TextFieldColors,
    busqueda: MutableState<String>,
    cargarClientes: () -> Job
) {
        // This inner Column adds 16dp of padding and stacks the heading, the field and the buttons
        // from the top-left.
        Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
    Text(
        text = "Buscar Clientes",
        modifier = Modifier.padding(bottom = 8.dp),
        color = textColor,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold
    )

    OutlinedTextField(
        value = busqueda.value,
        onValueChange = { busqueda.value = it },
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        textStyle = TextStyle(color = textColor, fontWeight = FontWeight.Bold),
        label = {
            Text(
                "Buscar por nombre, código o número",
                style = TextStyle(color = textColor, fontWeight = FontWeight.Bold)
            )
        },
        placeholder = {
            Text("Escriba para buscar")
        },
        colors = coloresCampo,
        trailingIcon = {
            Row {
                // The close icon only hides the keyboard. It neither clears the text nor starts a
                // search.
                IconButton(onClick = { ocultarTeclado() }) {
                    Icon(
                        Icons.Default.Close,
                        contentDescription = "Ocultar",
                        tint = textColor
                    )
                }
                // The keyboard is hidden before the search starts, in the same order that onSearch
                // and the Buscar button use.
                IconButton(onClick = { ocultarTeclado(); buscarClientes() }) {
                    Icon(
                        Icons.Default.Search,
                        contentDescription = "Buscar",
                        tint = textColor
                    )
                }
            }
        },
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            keyboardType = KeyboardType.Text,
            imeAction = ImeAction.Search
        ),
        keyboardActions = KeyboardActions(
            onSearch = {
                ocultarTeclado()
                buscarClientes()
            }
        )
    )

    // Both actions sit centered in a single row below the field.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        Button(
            onClick = {
                ocultarTeclado()
                buscarClientes()
            },
            modifier = Modifier.padding(end = 8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF3F51B5), contentColor = Color.White)
        ) {
            Text("Buscar", fontWeight = FontWeight.Bold, color = Color.White)
        }

        // Empties the query first, then reloads through cargarClientes instead of running a search
        // with an empty string.
        Button(
            onClick = {
                busqueda.value = ""
                ocultarTeclado()
                cargarClientes()
            },
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50), contentColor = Color.White)
        ) {
            Text("Limpiar", fontWeight = FontWeight.Bold, color = Color.White)
        }
    }
        }
}
