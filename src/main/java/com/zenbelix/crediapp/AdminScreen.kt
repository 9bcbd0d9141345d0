/*
 * Runs a Compose admin screen where the user activates a premium licence by posting a form to a
 * server, and where an active licence unlocks creating, restoring and scheduling backups. All
 * lasting state lives in the "crediapp_prefs" SharedPreferences: the activation flag, the licence
 * code, the last backup time and the automatic-backup frequency, hour and minute. The screen reads
 * these keys into remembered Compose state and writes them back after each successful action, so
 * the UI and preferences match. Licence requests go through OkHttp on a background thread and
 * return to the main dispatcher before touching state. Backup work is delegated to BackupButton,
 * restoreBackup and BackupSchedulerV2, which receive the shared state objects and can update what
 * the screen shows. The validators at the bottom gate the activation form.
 */
package com.zenbelix.crediapp

import android.content.Context
import android.os.Build
import android.util.Log
import android.util.Patterns
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * Builds the whole screen in one composable: the activation form or the backup controls, chosen by
 * isActivated, then the list of premium features, then up to three dialogs drawn as overlays
 * outside the Scaffold. navController is optional. When it is null, a successful activation
 * updates state but does not leave the screen.
 */
@Composable
fun AdminScreen(navController: NavController? = null) {
    // Read once per composition. The same context is captured by the network callback and the
    // dialog handlers.
    val context = LocalContext.current
    // Looked up on each recomposition. Every read and write on this screen goes through this one
    // preferences file, so key names must match those used by the backup helpers that also receive
    // it.
    val sharedPreferences = context.getSharedPreferences("crediapp_prefs", Context.MODE_PRIVATE)
    // Obtained but not used by the coroutines below, which each build their own CoroutineScope
    // instead.
    val scope = rememberCoroutineScope()

    // Estado de activación premium
    var licenseKey by remember { mutableStateOf("") }
    // Starts false and is only corrected by the LaunchedEffect after the first frame, so the
    // activation form can show briefly for an already activated user.
    var isActivated by remember { mutableStateOf(false) }
    var showPassword by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var activationMessage by remember { mutableStateOf("") }
    var nombre by remember { mutableStateOf("") }
    var telefono by remember { mutableStateOf("") }
    var correo by remember { mutableStateOf("") }
    // Controls only whether the collapsible activation form is expanded. It has no effect once
    // isActivated is true.
    var mostrarFormulario by remember { mutableStateOf(false) }
    // The three field errors hold at most one message at a time, because verificarLicenciaRemota
    // stops at the first invalid field.
    var nombreError by remember { mutableStateOf("") }
    var telefonoError by remember { mutableStateOf("") }
    var correoError by remember { mutableStateOf("") }

    // Estado para operaciones de backup
    // BackupButton and restoreBackup take these four as MutableState objects.
    val showBackupDialogState = remember { mutableStateOf(false) }
    // Delegating to the remembered state object means writes made by BackupButton through
    // showBackupDialogState are seen here, and the reverse.
    var showBackupDialog by showBackupDialogState
    // This is a plain remembered var with no exposed state object, so only this composable can
    // open or close the restore dialog.
    var showRestoreDialog by remember { mutableStateOf(false) }
    val isProcessingState = remember { mutableStateOf(false) }
    // isProcessing disables all three backup buttons. It is set here before a restore and is
    // handed out as isProcessingState so the helpers can clear it.
    var isProcessing by isProcessingState
    val statusMessageState = remember { mutableStateOf("") }
    var statusMessage by statusMessageState
    // Seeded from "last_backup_time" only when the screen first enters composition. Later updates
    // must arrive through lastBackupTimeState, not through preferences.
    val lastBackupTimeState = remember {
        mutableStateOf(sharedPreferences.getString("last_backup_time", "") ?: "")
    }
    var lastBackupTime by lastBackupTimeState

    // Estado para backup automático
    var autoBackupFrequency by remember {
        // Holds one of "none", "daily", "weekly" or "monthly", the only values this screen writes.
        // Any other value is still shown in the frequency card, because only "none" hides it.
        mutableStateOf(sharedPreferences.getString("auto_backup_frequency", "none") ?: "none")
    }
    // When this flag turns false, the dialog's own remembered hour and minute fields leave
    // composition and are reset.
    var showAutoBackupDialog by remember { mutableStateOf(false) }

    // Lista de funcionalidades premium
    val premiumFeatures = listOf(
        "Generación de informes avanzados" to "Obtén análisis detallados de tu negocio",
        "Copia de seguridad en la nube" to "Mantén tus datos seguros en la nube",
        "Creación de clientes y créditos ilimitados" to "Sin restricciones para hacer crecer tu negocio"
    )

    // Efecto para cargar estado de activación
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once each time AdminScreen enters composition, not on
        // recomposition.
        isActivated = sharedPreferences.getBoolean("premium_activated", false)
    }

    // --- Activación remota premium ---
    fun verificarLicenciaRemota(codigo: String) {
        // Clearing all three first removes stale errors from a previous attempt before the new
        // validation picks at most one.
        nombreError = ""
        telefonoError = ""
        correoError = ""
        if (codigo.isEmpty() || nombre.isEmpty() || correo.isEmpty() || telefono.isEmpty()) {
            // Missing fields report through activationMessage rather than a per-field error, so no
            // field turns red in this case.
            activationMessage = "Todos los campos son obligatorios."
            return
        }
        if (!esNombreValido(nombre)) {
            nombreError = "Nombre inválido. Solo letras y espacios."
            return
        }
        if (!esTelefonoValido(telefono)) {
            telefonoError = "Teléfono inválido. Solo números."
            return
        }
        if (!esCorreoValido(correo)) {
            correoError = "Correo electrónico inválido."
            return
        }
        // Disables the Activar button until a callback resets it. Every failure and success branch
        // below sets loading back to false.
        loading = true
        val client = OkHttpClient()
        // The server receives the raw licence code, a device tag made of "android-" plus
        // Build.MODEL, and the three validated contact fields as form-encoded parameters.
        val formBody = FormBody.Builder()
            .add("codigo", codigo)
            .add("dispositivo", "android-" + android.os.Build.MODEL)
            .add("nombre", nombre)
            .add("telefono", telefono)
            .add("correo", correo)
            .build()
        // The base address comes from the "crediapp.server" system property when it is set,
        // otherwise from the built-in default. The fixed path is appended to either.
        val request = Request.Builder()
            .url(System.getProperty("crediapp.server", "https://licencias.example") + "/activar/activar.php")
            .post(formBody)
            .build()
        // enqueue returns at once, and OkHttp calls these callbacks on one of its own threads. For
        // that reason, each state write below is wrapped in a launch on Dispatchers.Main.
        client.newCall(request).enqueue(object : Callback {
            // Covers only transport-level failures such as no connection or a timeout. An HTTP
            // error status still arrives in onResponse.
            override fun onFailure(call: Call, e: IOException) {
                CoroutineScope(Dispatchers.Main).launch {
                    loading = false
                    activationMessage = "Error de conexión: ${e.message}"
                }
            }
            override fun onResponse(call: Call, response: Response) {
                // The status code is not checked. Any response body, including one from an error
                // page, goes through the same JSON and plain-text parsing.
                val responseBody = response.body?.string()
                if (responseBody != null) {
                    // This outer try only catches exceptions thrown before a coroutine is
                    // launched. Anything that throws inside the launched Main blocks is not caught
                    // here.
                    try {
                        Log.d("AdminScreen", "Respuesta del servidor: $responseBody")
                        try {
                            // getBoolean and getString throw if the key is missing or has the
                            // wrong type. A valid JSON object without both "success" and "message"
                            // therefore falls through to the plain-text branch.
                            val json = JSONObject(responseBody)
                            val success = json.getBoolean("success")
                            val mensaje = json.getString("message")
                            // The server's message is shown whether or not success is true. Only
                            // success = true persists the activation.
                            CoroutineScope(Dispatchers.Main).launch {
                                loading = false
                                activationMessage = mensaje
                                if (success) {
                                    // The activation flag and licence code are written to
                                    // preferences before isActivated flips, so the next
                                    // LaunchedEffect run agrees with what the user just saw.
                                    sharedPreferences.edit()
                                        .putBoolean("premium_activated", true)
                                        .putString("codigo_licencia", codigo)
                                        .apply()
                                    isActivated = true
                                    // Leaves the screen after activation when a NavController was
                                    // supplied. Without one, the screen re-renders in its
                                    // activated form.
                                    navController?.popBackStack()
                                }
                            }
                        } catch (e: Exception) {
                            // Respuesta que no es JSON: se interpreta como texto plano
                            CoroutineScope(Dispatchers.Main).launch {
                                loading = false
                                // Accepts a bare OK reply in any case, with surrounding whitespace
                                // ignored. For example, " ok\n" trims to "ok" and activates, while
                                // "OK." does not.
                                if (responseBody.trim().equals("OK", ignoreCase = true)) {
                                    sharedPreferences.edit()
                                        .putBoolean("premium_activated", true)
                                        .putString("codigo_licencia", codigo)
                                        .apply()
                                    isActivated = true
                                    activationMessage = "Licencia activada"
                                    navController?.popBackStack()
                                } else {
                                    activationMessage = "Respuesta inesperada del servidor"
                                }
                            }
                        }
                    } catch (e: Exception) {
                        CoroutineScope(Dispatchers.Main).launch {
                            loading = false
                            activationMessage = "Error: ${e.message}"
                        }
                    }
                } else {
                    CoroutineScope(Dispatchers.Main).launch {
                        loading = false
                        activationMessage = "Respuesta vacía del servidor"
                    }
                }
            }
        })
    }

    // The Scaffold is used only for its content padding. The column scrolls vertically because the
    // activated view can exceed the screen height.
    Scaffold(
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(5.dp)
                .verticalScroll(rememberScrollState())
        ) {
            Spacer(modifier = Modifier.height(20.dp))
            // Botón para mostrar/ocultar formulario
            if (!isActivated) {
                Button(
                    onClick = { mostrarFormulario = !mostrarFormulario },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1976D2)),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 16.dp)
                ) {
                    Text(if (mostrarFormulario) "Ocultar formulario" else "Activar Premium")
                }
            }
            // Formulario de activación premium (colapable)
            AnimatedVisibility(visible = !isActivated && mostrarFormulario) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    OutlinedTextField(
                        value = nombre,
                        onValueChange = { nombre = it },
                        label = { Text("Nombre") },
                        isError = nombreError.isNotEmpty(),
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Each error text sits directly under its own field, and only one can be
                    // non-empty after a validation pass.
                    if (nombreError.isNotEmpty()) {
                        Text(nombreError, color = Color.Red, fontSize = 12.sp)
                    }
                    OutlinedTextField(
                        value = telefono,
                        onValueChange = { telefono = it },
                        label = { Text("Teléfono") },
                        isError = telefonoError.isNotEmpty(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        modifier = Modifier.fillMaxWidth()
                    )
                    if (telefonoError.isNotEmpty()) {
                        Text(telefonoError, color = Color.Red, fontSize = 12.sp)
                    }
                    OutlinedTextField(
                        value = correo,
                        onValueChange = { correo = it },
                        label = { Text("Correo electrónico") },
                        isError = correoError.isNotEmpty(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        modifier = Modifier.fillMaxWidth()
                    )
                    if (correoError.isNotEmpty()) {
                        Text(correoError, color = Color.Red, fontSize = 12.sp)
                    }
                    OutlinedTextField(
                        value = licenseKey,
                        onValueChange = { licenseKey = it },
                        label = { Text("Código de licencia") },
                        visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                        trailingIcon = {
                            TextButton(onClick = { showPassword = !showPassword }) {
                                Text(if (showPassword) "Ocultar" else "Mostrar")
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // Disabled while loading so a second request cannot be sent before the first
                    // one's callback runs.
                    Button(
                        onClick = { verificarLicenciaRemota(licenseKey) },
                        enabled = !loading,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(if (loading) "Verificando..." else "Activar")
                    }
                    if (activationMessage.isNotEmpty()) {
                        Text(text = activationMessage)
                    }
                }
            }

            // Botones de la opción de seguridad y backups (solo si está activado)
            if (isActivated) {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 16.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = Color(0xFFE3F2FD)
                    ),
                ) {
                    Text(
                        text = "Licencia activa",

                        )
                }
                // The three action buttons share the same enabled = !isProcessing rule, so a
                // restore in progress blocks starting another restore, a backup or a schedule
                // change.
                Button(
                    onClick = {
                        showRestoreDialog = true
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    enabled = !isProcessing,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF1976D2)
                    )
                ) {
                    Text("Restaurar backup")
                }
                Spacer(modifier = Modifier.height(12.dp))
                Button(
                    onClick = {
                        showBackupDialog = true
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    enabled = !isProcessing,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF43A047))
                ) {
                    Text("Crear backup")
                }
                Spacer(modifier = Modifier.height(12.dp))
                Button(
                    onClick = {
                        showAutoBackupDialog = true
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    enabled = !isProcessing,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF9C27B0)
                    )
                ) {
                    Text("Backup automático")
                }
                Spacer(modifier = Modifier.height(20.dp))
                // The card reads hour and minute straight from preferences on each recomposition.
                // The defaults 22 and 0 render as "22:00", and a stored 7 and 5 render as "07:05"
                // through the %02d padding.
                if (autoBackupFrequency != "none") {
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = Color(0xFFF3E5F5)
                        ),
                    ) {
                        val hora = sharedPreferences.getInt("backup_hour", 22)
                        val minuto = sharedPreferences.getInt("backup_minute", 0)
                        Text(
                            text = "Frecuencia: $autoBackupFrequency a las ${String.format("%02d:%02d", hora, minuto)}",

                            )
                    }
                }
                Spacer(modifier = Modifier.height(10.dp))
                // Hidden until a backup time is known, either from preferences at startup or from
                // BackupButton writing lastBackupTimeState.
                if (lastBackupTime.isNotEmpty()) {
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 1.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = Color(0xFFFFCC99)
                        )
                    ) {

                        Text(
                            text = "Último backup: $lastBackupTime",
                        )

                    }
                }
                // The card colour is picked by a case-sensitive substring test. "Error al
                // restaurar" turns it light red, while "Backup automático desactivado" keeps it
                // light green.
                if (statusMessage.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(16.dp))
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(
                            containerColor = if (statusMessage.contains("Error")) Color(0xFFFFEBEE) else Color(0xFFE8F5E9)
                        )
                    ) {
                        Text(
                            text = statusMessage,
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(24.dp))
            Text(
                text = "Funcionalidades Premium",
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 16.dp)
            )
            // Every feature card is drawn in its locked or unlocked style, based only on
            // isActivated.
            premiumFeatures.forEach { (title, description) ->
                FeatureItem(title = title, description = description, isEnabled = isActivated)
            }
        }
    }

    // Diálogos de backup, restaurar y auto-backup
    if (showBackupDialog) {
        // BackupButton is called with the state objects and its result is invoked immediately with
        // (), so whatever it returns draws the confirm button. Closing the dialog, setting the
        // processing flag and updating the status and last backup time are left to it.
        AlertDialog(
            onDismissRequest = { showBackupDialog = false },
            title = { Text("Crear backup") },
            text = { Text("Se creará una copia de seguridad de tus datos.") },
            confirmButton = {
                BackupButton(
                    sharedPreferences = sharedPreferences,
                    context = context,
                    showBackupDialog = showBackupDialogState,
                    isProcessing = isProcessingState,
                    statusMessage = statusMessageState,
                    lastBackupTime = lastBackupTimeState
                )()
            },
            dismissButton = {
                TextButton(onClick = { showBackupDialog = false }) { Text("Cancelar") }
            }
        )
    }
    // Restore has no progress UI of its own. Feedback comes through statusMessage and the disabled
    // buttons.
    if (showRestoreDialog) {
        // The confirm handler closes the dialog and sets isProcessing before launching on
        // Dispatchers.IO, so the buttons are disabled in the same frame. Nothing in this block
        // clears isProcessing again. It is handed to restoreBackup as isProcessingState together
        // with statusMessageState and navController.
        AlertDialog(
            onDismissRequest = { showRestoreDialog = false },
            title = { Text("Restaurar backup") },
            text = { Text("Se restaurarán los datos del último backup.") },
            confirmButton = {
                TextButton(onClick = {
                    showRestoreDialog = false
                    isProcessing = true
                    CoroutineScope(Dispatchers.IO).launch {
                        restoreBackup(
                            context = context,
                            navController = navController,
                            statusMessage = statusMessageState,
                            isProcessing = isProcessingState
                        )
                    }
                }) { Text("Restaurar") }
            },
            dismissButton = {
                TextButton(onClick = { showRestoreDialog = false }) { Text("Cancelar") }
            }
        )
    }
    // These remember calls sit inside the if, so their state is dropped whenever the dialog
    // closes. Reopening it always starts from "22", "00" and no errors, not from the saved
    // schedule.
    if (showAutoBackupDialog) {
        var selectedHour by remember { mutableStateOf("22") }
        var selectedMinute by remember { mutableStateOf("00") }
        var hourError by remember { mutableStateOf("") }
        var minuteError by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showAutoBackupDialog = false },
            title = { Text("Backup automático") },
            text = {
                Column {
                    Text("Selecciona la frecuencia del backup automático:")
                    Spacer(modifier = Modifier.height(16.dp))
                    Text("Hora del backup (formato 24 horas):", fontWeight = FontWeight.Medium)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // onValueChange only accepts strings of up to two digits. A third digit or
                        // a letter is ignored and the field keeps its old value. An empty string
                        // is accepted, parses to -1 and shows the range error. For example, "24"
                        // is stored but flagged, and "7" is valid.
                        OutlinedTextField(
                            value = selectedHour,
                            onValueChange = {
                                if (it.length <= 2 && it.all { c -> c.isDigit() }) {
                                    selectedHour = it
                                    val hour = it.toIntOrNull() ?: -1
                                    hourError = if (hour in 0..23) "" else "Hora inválida (0-23)"
                                }
                            },
                            modifier = Modifier.weight(1f),
                            label = { Text("Hora") },
                            isError = hourError.isNotEmpty(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true
                        )
                        Text(":", fontSize = 24.sp, fontWeight = FontWeight.Bold)
                        // Minutes follow the same rules as the hour field, with a range of 0..59,
                        // so "60" is kept in the field but flagged.
                        OutlinedTextField(
                            value = selectedMinute,
                            onValueChange = {
                                if (it.length <= 2 && it.all { c -> c.isDigit() }) {
                                    selectedMinute = it
                                    val minute = it.toIntOrNull() ?: -1
                                    minuteError = if (minute in 0..59) "" else "Minutos inválidos (0-59)"
                                }
                            },
                            modifier = Modifier.weight(1f),
                            label = { Text("Minutos") },
                            isError = minuteError.isNotEmpty(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true
                        )
                    }
                    if (hourError.isNotEmpty()) {
                        Text(hourError, color = Color.Red, fontSize = 12.sp)
                    }
                    if (minuteError.isNotEmpty()) {
                        Text(minuteError, color = Color.Red, fontSize = 12.sp)
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                    Text("Selecciona la frecuencia:", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                }
            },
            confirmButton = {
                Column {
                    // Each frequency button repeats the same steps in the same order: update
                    // autoBackupFrequency, save frequency, hour and minute to preferences, ask
                    // BackupSchedulerV2 to schedule, then report and close. Preferences are
                    // written before scheduling, so if scheduleBackup throws, the screen and
                    // preferences still show the schedule and the exception is only logged. The 22
                    // and 0 fallbacks apply only when a field does not parse, and the range check
                    // repeats the guard that enabled the button.
                    TextButton(
                        onClick = {
                            val hour = selectedHour.toIntOrNull() ?: 22
                            val minute = selectedMinute.toIntOrNull() ?: 0
                            if (hour in 0..23 && minute in 0..59) {
                                autoBackupFrequency = "daily"
                                sharedPreferences.edit()
                                    .putString("auto_backup_frequency", "daily")
                                    .putInt("backup_hour", hour)
                                    .putInt("backup_minute", minute)
                                    .apply()
                                // A scheduling failure is caught and logged, and the success
                                // message is still shown.
                                try {
                                    Log.d("AdminScreen", "Intentando programar backup diario...")
                                    BackupSchedulerV2.scheduleBackup(context, "daily", hour, minute)
                                    Log.d("AdminScreen", "Backup diario programado exitosamente")
                                } catch (e: Exception) {
                                    Log.e("AdminScreen", "Error al programar backup: ${e.message}")
                                    e.printStackTrace()
                                }
                                // Zero-padded 24-hour text. Hour 9 with minute 5 gives "09:05".
                                val hora = String.format("%02d:%02d", hour, minute)
                                statusMessage = "Backup automático: Diario a las $hora"
                                showAutoBackupDialog = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = hourError.isEmpty() && minuteError.isEmpty()
                    ) { Text("Diario") }
                    TextButton(
                        onClick = {
                            val hour = selectedHour.toIntOrNull() ?: 22
                            val minute = selectedMinute.toIntOrNull() ?: 0
                            if (hour in 0..23 && minute in 0..59) {
                                autoBackupFrequency = "weekly"
                                sharedPreferences.edit()
                                    .putString("auto_backup_frequency", "weekly")
                                    .putInt("backup_hour", hour)
                                    .putInt("backup_minute", minute)
                                    .apply()
                                try {
                                    Log.d("AdminScreen", "Intentando programar backup semanal...")
                                    // Passes the same hour and minute that were just saved, so the
                                    // summary card and the scheduler use identical values.
                                    BackupSchedulerV2.scheduleBackup(context, "weekly", hour, minute)
                                    Log.d("AdminScreen", "Backup semanal programado exitosamente")
                                } catch (e: Exception) {
                                    Log.e("AdminScreen", "Error al programar backup: ${e.message}")
                                    e.printStackTrace()
                                }
                                val hora = String.format("%02d:%02d", hour, minute)
                                statusMessage = "Backup automático: Semanal a las $hora"
                                showAutoBackupDialog = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = hourError.isEmpty() && minuteError.isEmpty()
                    ) { Text("Semanal") }
                    TextButton(
                        onClick = {
                            val hour = selectedHour.toIntOrNull() ?: 22
                            val minute = selectedMinute.toIntOrNull() ?: 0
                            if (hour in 0..23 && minute in 0..59) {
                                autoBackupFrequency = "monthly"
                                sharedPreferences.edit()
                                    .putString("auto_backup_frequency", "monthly")
                                    .putInt("backup_hour", hour)
                                    .putInt("backup_minute", minute)
                                    .apply()
                                try {
                                    Log.d("AdminScreen", "Intentando programar backup mensual...")
                                    // Monthly uses the same call with "monthly". The scheduler
                                    // alone decides which day of the month the backup runs.
                                    BackupSchedulerV2.scheduleBackup(context, "monthly", hour, minute)
                                    Log.d("AdminScreen", "Backup mensual programado exitosamente")
                                } catch (e: Exception) {
                                    Log.e("AdminScreen", "Error al programar backup: ${e.message}")
                                    e.printStackTrace()
                                }
                                val hora = String.format("%02d:%02d", hour, minute)
                                statusMessage = "Backup automático: Mensual a las $hora"
                                showAutoBackupDialog = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = hourError.isEmpty() && minuteError.isEmpty()
                    ) { Text("Mensual") }
                    Divider(modifier = Modifier.padding(vertical = 8.dp))
                    TextButton(
                        onClick = {
                            try {
                                Log.d("AdminScreen", "Intentando programar backup de prueba...")
                                // The test run does not touch preferences or autoBackupFrequency,
                                // so the summary card keeps showing the saved schedule. The status
                                // message claims two minutes even when the call throws.
                                BackupSchedulerV2.scheduleTestBackup(context)
                                Log.d("AdminScreen", "Backup de prueba programado exitosamente")
                            } catch (e: Exception) {
                                Log.e("AdminScreen", "Error al programar backup de prueba: ${e.message}")
                                e.printStackTrace()
                            }
                            statusMessage = "Backup de prueba programado para 2 minutos"
                            showAutoBackupDialog = false
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.textButtonColors(contentColor = Color.Blue)
                    ) { Text("Probar backup (2 minutos)") }
                    Divider(modifier = Modifier.padding(vertical = 8.dp))
                    // Disabling writes "none", which hides the summary card, and removes the saved
                    // hour and minute. A later summary would then show the 22:00 defaults until a
                    // new schedule is saved.
                    TextButton(
                        onClick = {
                            autoBackupFrequency = "none"
                            sharedPreferences.edit()
                                .putString("auto_backup_frequency", "none")
                                .remove("backup_hour")
                                .remove("backup_minute")
                                .apply()
                            try {
                                Log.d("AdminScreen", "Intentando cancelar backup...")
                                // Cancellation runs after preferences are already cleared, so a
                                // thrown exception leaves the screen showing no schedule while
                                // only logging the error.
                                BackupSchedulerV2.cancelBackup(context)
                                Log.d("AdminScreen", "Backup cancelado exitosamente")
                            } catch (e: Exception) {
                                Log.e("AdminScreen", "Error al cancelar backup: ${e.message}")
                                e.printStackTrace()
                            }
                            statusMessage = "Backup automático desactivado"
                            showAutoBackupDialog = false
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.textButtonColors(contentColor = Color.Red)
                    ) { Text("Desactivar backup automático") }
                }
            },
            dismissButton = {
                TextButton(onClick = { showAutoBackupDialog = false }) { Text("Cancelar") }
            }
        )
    }
}

/**
 * Draws one feature row whose background, icon and text colours all switch on isEnabled: white
 * with a green check when enabled, grey with a lock otherwise.
 */
@Composable
fun FeatureItem(title: String, description: String, isEnabled: Boolean) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isEnabled) Color.White else Color(0xFFF5F5F5)
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // size(40.dp) is applied before padding(end = 16.dp), so the padding is taken from
            // inside the 40 dp box. That leaves 24 dp for content, which matches the icon's own
            // size.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .padding(end = 16.dp),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    if (isEnabled) Icons.Filled.CheckCircle else Icons.Filled.Lock,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = if (isEnabled) Color(0xFF4CAF50) else Color.Gray
                )
            }
            // weight(1f) makes the text column take all width left after the icon box, so long
            // descriptions wrap instead of pushing the row wider.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    color = if (isEnabled) Color.Black else Color.Gray
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = description,
                    fontSize = 14.sp,
                    color = if (isEnabled) Color.DarkGray else Color.Gray,
                    lineHeight = 20.sp
                )
            }
        }
    }
}

// --- Validación de campos ---
fun esCorreoValido(correo: String): Boolean {
    // Uses the platform's EMAIL_ADDRESS pattern and requires the whole string to match, so
    // surrounding spaces make an address invalid.
    return android.util.Patterns.EMAIL_ADDRESS.matcher(correo).matches()
}
/**
 * The class allows only ASCII letters, the five accented vowels in both cases, ñ, Ñ and space.
 * "José Pérez" passes, while "A", "Ana-María" and names with ü fail. Spaces count toward the
 * length, so a string of spaces alone passes.
 */
fun esNombreValido(nombre: String): Boolean {
    // Solo letras y espacios, entre 2 y 40 caracteres
    return nombre.matches(Regex("^[a-zA-ZáéíóúÁÉÍÓÚñÑ ]{2,40}\$"))
}
/**
 * Leading plus signs, spaces and hyphens are all rejected. "600123456" passes and "+34600123456"
 * fails.
 */
fun esTelefonoValido(telefono: String): Boolean {
    // Solo números, longitud entre 7 y 15
    return telefono.matches(Regex("^[0-9]{7,15}\$"))
}

// Setters of the screen state that the Admin files hand around as MutableState objects.
fun setShowBackupDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Assigning .value notifies every composable that reads this state, such as the three backup
 * buttons gated on isProcessing.
 */
fun setIsProcessing(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * The status card picks its colour by looking for "Error" in this text, so callers choose the
 * colour through the wording of the message.
 */
fun setStatusMessage(state: MutableState<String>, value: String) { state.value = value }
/**
 * Only the in-memory state changes. premium_activated in preferences is untouched, so the
 * LaunchedEffect restores the stored value the next time the screen enters composition.
 */
fun setIsActivated(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * The text shown under the Activar button is whatever was set last. It is not cleared by other
 * state changes on the screen.
 */
fun setActivationMessage(state: MutableState<String>, value: String) { state.value = value }
/**
 * With the default structural equality policy, setting the same value again does not cause
 * recomposition.
 */
fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
