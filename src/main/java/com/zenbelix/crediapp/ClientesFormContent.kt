/*
 * Renders a client entry form inside a caller's Column: a header with a save shortcut, four text
 * fields, and a row with back and confirm buttons. All state is hoisted: the form only reads and
 * writes the MutableState values it is given and calls ocultarTeclado and guardarCliente, so the
 * actual saving happens in the caller. Whether clienteEdicion holds a Cliente switches the title,
 * icon and button label between edit and create modes. A non-empty nombre gates every save path,
 * and only the bottom button also checks puedeCrearCliente.
 */
package com.zenbelix.crediapp

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.crediapp.models.Cliente

/**
 * The MutableState parameters are read during composition, so when the caller changes any of them
 * this form recomposes with the new values. guardarCliente returns Any, but every call here
 * ignores the result and relies only on its side effects.
 */
@Composable
fun ColumnScope.ClientesFormContent(
    textColor: Color,
    focusManager: FocusManager,
    coloresCampo: TextFieldColors,
    ocultarTeclado: () -> Unit,
    guardarCliente: () -> Any,
    context: Context,
    clienteEdicion: MutableState<Cliente?>,
    nombre: MutableState<String>,
    telefono: MutableState<String>,
    direccion: MutableState<String>,
    detalle: MutableState<String>,
    mostrarFormulario: MutableState<Boolean>,
    mostrarBusqueda: MutableState<Boolean>,
    puedeCrearCliente: MutableState<Boolean>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The same null check on clienteEdicion also picks the bottom button's icon and label,
            // so all three switch to edit mode together.
            Text(
                text = if (clienteEdicion.value != null) "Actualizar Cliente" else "Nuevo Cliente",
                color = textColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            // This button stays clickable even with an empty name. In that case it shows a Toast
            // instead of saving, and its grey colour reflects the same nombre check. It does not
            // consult puedeCrearCliente, so it can save in create mode even when the bottom button
            // is disabled.
            SmallFloatingActionButton(
                onClick = {
                    if (nombre.value.isNotEmpty()) {
                        // The keyboard is dismissed before guardarCliente runs, so the save starts
                        // with the input method already closed.
                        ocultarTeclado()
                        guardarCliente()
                    } else {
                        Toast.makeText(context, "El nombre es obligatorio", Toast.LENGTH_SHORT).show()
                    }
                },
                containerColor = if (nombre.value.isNotEmpty()) Color(0xFF4CAF50) else Color.Gray,
                contentColor = Color.White
            ) {
                Icon(Icons.Default.Save, contentDescription = "Guardar")
            }
        }
        // textStyle and modifierCampo are shared by the first three fields. The fourth field
        // builds its own modifier with 16 dp bottom padding to leave space before the button row.
        val textStyle = TextStyle(color = textColor, fontWeight = FontWeight.Bold)
        val modifierCampo = Modifier.fillMaxWidth().padding(bottom = 8.dp)
        // ImeAction.Next with moveFocus(Down) chains the fields nombre, telefono, direccion and
        // detalle, so the keyboard action steps through them in layout order.
        OutlinedTextField(
            value = nombre.value,
            onValueChange = { nombre.value = it },
            modifier = modifierCampo,
            textStyle = textStyle,
            label = { Text("Nombre Completo", color = textColor, fontWeight = FontWeight.Bold) },
            placeholder = { Text("Nombre del cliente") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) }),
            colors = coloresCampo
        )
        // KeyboardType.Number only requests a numeric keyboard. onValueChange stores whatever text
        // arrives, so this field does no character filtering.
        OutlinedTextField(
            value = telefono.value,
            onValueChange = { telefono.value = it },
            modifier = modifierCampo,
            textStyle = textStyle,
            label = { Text("WhatsApp", color = textColor, fontWeight = FontWeight.Bold) },
            placeholder = { Text("Número de WhatsApp") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) }),
            colors = coloresCampo
        )
        OutlinedTextField(
            value = direccion.value,
            onValueChange = { direccion.value = it },
            modifier = modifierCampo,
            textStyle = textStyle,
            label = { Text("Domicilio", color = textColor, fontWeight = FontWeight.Bold) },
            placeholder = { Text("Dirección") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) }),
            colors = coloresCampo
        )
        // Done is the last field's action. It always hides the keyboard but saves only when nombre
        // is non-empty; with an empty name nothing else happens, unlike the header button, which
        // shows a Toast.
        OutlinedTextField(
            value = detalle.value,
            onValueChange = { detalle.value = it },
            modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
            textStyle = textStyle,
            label = { Text("Referencia / Ubicación", color = textColor, fontWeight = FontWeight.Bold) },
            placeholder = { Text("Referencias adicionales") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = {
                ocultarTeclado()
                if (nombre.value.isNotEmpty()) guardarCliente()
            }),
            colors = coloresCampo
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Going back hides the keyboard and swaps the form for the search view by flipping
            // both visibility flags. The field states are not cleared here, so their values stay
            // in the caller's states.
            OutlinedButton(
                onClick = { ocultarTeclado(); mostrarFormulario.value = false; mostrarBusqueda.value = true },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = Color(0xFF3F51B5),
                    contentColor = Color.White
                )
            ) {
                Text("📋 Regresar", fontSize = 11.sp)
            }
            // Example: with nombre "Ana", no clienteEdicion and puedeCrearCliente false, this
            // button is disabled. Setting clienteEdicion enables it, because editing an existing
            // client skips the creation permission.
            Button(
                onClick = { guardarCliente() },
                modifier = Modifier.weight(1f),
                enabled = nombre.value.isNotEmpty() && (
                    clienteEdicion.value != null || puedeCrearCliente.value
                ),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF3F51B5), contentColor = Color.White)
            ) {
                // contentDescription is null because the text next to the icon already names the
                // action.
                Icon(
                    imageVector = if (clienteEdicion.value != null) Icons.Default.Edit else Icons.Default.PersonAdd,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp)
                )
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    if (clienteEdicion.value != null) "Actualizar" else "Confirmar",
                    fontSize = 11.sp
                )
            }
        }
    }
}
