/*
 * Renders the license activation form inside a card and sends the entered name, phone, email and
 * key to a remote activation endpoint. All form state lives in MutableState holders owned by the
 * caller, so these composables only read and write them and recompose when they change. Typing in
 * a field stores the text and recomputes its error at once. Pressing the button hands the same
 * holders to verificarLicenciaRemota, which validates again, sets the loading flag and posts an
 * OkHttp request. Its callback moves to the main dispatcher before touching state, then routes the
 * reply to a JSON handler, a plain-text handler or an error handler.
 */
package com.zenbelix.crediapp

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

// Contenido de la tarjeta con el formulario de activación de licencia
@Composable
internal fun ColumnScope.AdminScreenColumnContent(
    sharedPreferences: SharedPreferences,
    navController: NavController,
    nombre: MutableState<String>,
    nombreError: MutableState<String>,
    telefono: MutableState<String>,
    telefonoError: MutableState<String>,
    correo: MutableState<String>,
    correoError: MutableState<String>,
    licenseKey: MutableState<String>,
    showPassword: MutableState<Boolean>,
    activationMessage: MutableState<String>,
    isActivated: MutableState<Boolean>,
    loading: MutableState<Boolean>
) {
    // Inner column adds 16dp of padding inside the card and stacks every control top to bottom,
    // left-aligned.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Ingresa tus datos para activar la licencia",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 16.dp)
        )
        // The error string doubles as the error flag: empty means valid, and both isError and the
        // red text below key off isNotEmpty().
        OutlinedTextField(
            value = nombre.value,
            onValueChange = {
                nombre.value = it
                nombreError.value = if (esNombreValido(it)) "" else "Nombre inválido"
            },
            label = { Text("Nombre") },
            modifier = Modifier.fillMaxWidth(),
            isError = nombreError.value.isNotEmpty()
        )
        // Composed only while the error is non-empty, so clearing the error also removes this line
        // from the layout.
        if (nombreError.value.isNotEmpty()) Text(
            nombreError.value,
            color = Color.Red,
            fontSize = 12.sp
        )
        Spacer(Modifier.height(8.dp))
        // The Phone keyboard type only changes the on-screen keyboard and does not filter what is
        // typed, so correctness still rests on esTelefonoValido.
        OutlinedTextField(
            value = telefono.value,
            onValueChange = {
                telefono.value = it
                telefonoError.value = if (esTelefonoValido(it)) "" else "Teléfono inválido"
            },
            label = { Text("Telefono") },
            modifier = Modifier.fillMaxWidth(),
            isError = telefonoError.value.isNotEmpty(),
            keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Phone)
        )
        if (telefonoError.value.isNotEmpty()) Text(
            telefonoError.value,
            color = Color.Red,
            fontSize = 12.sp
        )
        Spacer(Modifier.height(8.dp))
        // The Email keyboard likewise filters nothing; esCorreoValido decides validity.
        OutlinedTextField(
            value = correo.value,
            onValueChange = {
                correo.value = it
                correoError.value = if (esCorreoValido(it)) "" else "Correo inválido"
            },
            label = { Text("Correo electrónico") },
            modifier = Modifier.fillMaxWidth(),
            isError = correoError.value.isNotEmpty(),
            keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Email)
        )
        if (correoError.value.isNotEmpty()) Text(
            correoError.value,
            color = Color.Red,
            fontSize = 12.sp
        )
        Spacer(Modifier.height(8.dp))
        // The key has no per-keystroke validation; it stays masked unless showPassword is true,
        // which the trailing icon toggles.
        OutlinedTextField(
            value = licenseKey.value,
            onValueChange = { licenseKey.value = it },
            label = { Text("Clave de Licencia") },
            modifier = Modifier.fillMaxWidth(),
            visualTransformation = if (showPassword.value) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = { AdminScreenPasswordIcon(showPassword) }
        )
        Spacer(Modifier.height(16.dp))
        // Hidden while activationMessage is empty; shown in green when isActivated is true and in
        // red otherwise.
        if (activationMessage.value.isNotEmpty()) {
            Text(
                text = activationMessage.value,
                color = if (isActivated.value) Color(0xFF4CAF50) else Color.Red,
                modifier = Modifier.padding(bottom = 8.dp),
                textAlign = TextAlign.Center
            )
        }
        // Enabled only when all four fields are non-empty and no request is running, which blocks
        // a second request while one is in flight. Field errors do not disable it, so invalid
        // input still reaches verificarLicenciaRemota, which rejects it there.
        Button(
            onClick = {
                verificarLicenciaRemota(
                    nombreError = nombreError,
                    telefonoError = telefonoError,
                    correoError = correoError,
                    nombre = nombre,
                    correo = correo,
                    telefono = telefono,
                    activationMessage = activationMessage,
                    loading = loading,
                    sharedPreferences = sharedPreferences,
                    navController = navController,
                    isActivated = isActivated,
                    licenseKey = licenseKey.value
                )
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = licenseKey.value.isNotEmpty() && nombre.value.isNotEmpty() && telefono.value.isNotEmpty() && correo.value.isNotEmpty() && !loading.value,
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1976D2))
        ) {
            // The label reads loading, so it switches to "Verificando..." as soon as the request
            // starts.
            AdminScreenButtonContent(loading)
        }
    }
}

/**
 * Each tap flips showPassword. The icon shows what the next tap will do: VisibilityOff while the
 * key is visible, Visibility while it is masked.
 */
@Composable
internal fun AdminScreenPasswordIcon(showPassword: MutableState<Boolean>) {
    IconButton(onClick = { showPassword.value = !showPassword.value }) {
        Icon(
            if (showPassword.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
            contentDescription = if (showPassword.value) "Ocultar" else "Mostrar"
        )
    }
}

/**
 * Reading loading.value here makes the label recompose whenever loading changes.
 */
@Composable
internal fun AdminScreenButtonContent(loading: MutableState<Boolean>) {
    Text(if (loading.value) "Verificando..." else "Activar")
}

/**
 * The same checks and request as AdminScreen's own activation. The server's answer goes to
 * handleLicenseResponse when it is JSON and to procesarRespuestaLicencia when it is plain text.
 */
fun verificarLicenciaRemota(
    nombreError: MutableState<String>,
    telefonoError: MutableState<String>,
    correoError: MutableState<String>,
    nombre: MutableState<String>,
    correo: MutableState<String>,
    telefono: MutableState<String>,
    activationMessage: MutableState<String>,
    loading: MutableState<Boolean>,
    sharedPreferences: SharedPreferences,
    navController: NavController?,
    isActivated: MutableState<Boolean>,
    licenseKey: String
) {
    // Clears all three field errors first, so messages from an earlier attempt do not linger if
    // this attempt fails on a different check.
    nombreError.value = ""
    telefonoError.value = ""
    correoError.value = ""
    // Checks run in a fixed order and stop at the first failure: empty fields, then name, phone
    // and email. With an invalid phone and an invalid email, only telefonoError is set.
    if (licenseKey.isEmpty() || nombre.value.isEmpty() || correo.value.isEmpty() || telefono.value.isEmpty()) {
        // An empty field is reported through activationMessage rather than a field error, and
        // loading is left untouched.
        setActivationMessage(activationMessage, "Todos los campos son obligatorios.")
        return
    }
    if (!esNombreValido(nombre.value)) {
        // These longer messages replace the short ones set while typing. None of these early
        // returns sets loading, so the button stays usable.
        nombreError.value = "Nombre inválido. Solo letras y espacios."
        return
    }
    if (!esTelefonoValido(telefono.value)) {
        telefonoError.value = "Teléfono inválido. Solo números."
        return
    }
    if (!esCorreoValido(correo.value)) {
        correoError.value = "Correo electrónico inválido."
        return
    }
    // Loading is set only after every check passes, which disables the button until something sets
    // it back to false.
    setLoading(loading, true)
    // Form-encoded POST fields. dispositivo is the device model prefixed with "android-", so a
    // model X1 gives "android-X1".
    val formBody = FormBody.Builder()
        .add("codigo", licenseKey)
        .add("dispositivo", "android-" + android.os.Build.MODEL)
        .add("nombre", nombre.value)
        .add("telefono", telefono.value)
        .add("correo", correo.value)
        .build()
    // The base URL comes from the crediapp.server system property, with a built-in default when it
    // is unset. The fixed path is appended directly, so a base ending in a slash would produce a
    // double slash.
    val request = Request.Builder()
        .url(System.getProperty("crediapp.server", "https://licencias.example") + "/activar/activar.php")
        .post(formBody)
        .build()
    // enqueue returns at once and runs the call on OkHttp's worker threads. Callbacks arrive off
    // the main thread, so each one relaunches on Dispatchers.Main before touching Compose state.
    OkHttpClient().newCall(request).enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            CoroutineScope(Dispatchers.Main).launch { handleNetworkFailure(e, loading, activationMessage) }
        }

        override fun onResponse(call: Call, response: Response) {
            // The body is read here on the worker thread, since string() performs I/O; only the
            // resulting text is carried to the main thread.
            val body = response.body?.string()
            CoroutineScope(Dispatchers.Main).launch {
                // A missing body has its own handler and skips parsing entirely.
                if (body == null) {
                    sinRespuestaLicencia(activationMessage, loading)
                    return@launch
                }
                try {
                    // Only text that parses as a JSON object takes the JSON path. Plain text or a
                    // JSON array yields null and goes to the text handler instead.
                    val json = try { JSONObject(body) } catch (e: JSONException) { null }
                    if (json != null) {
                        // Both "success" and "message" must be present. A missing key throws
                        // JSONException, which the outer catch sends to errorRespuestaLicencia.
                        handleLicenseResponse(json.getBoolean("success"), json.getString("message"), sharedPreferences,
                            licenseKey, navController, isActivated, activationMessage, loading)
                    } else {
                        procesarRespuestaLicencia(body, sharedPreferences, licenseKey, navController, isActivated,
                            activationMessage, loading)
                    }
                } catch (e: Exception) {
                    // This catch also covers exceptions thrown inside either handler, so any
                    // failure after the response arrives ends up in one place.
                    errorRespuestaLicencia(e, activationMessage, loading)
                }
            }
        }
    })
}
