/*
 * Shows a reports screen built from the local credit database. On first composition a
 * LaunchedEffect opens the DatabaseManager, reads all clients, credits and abonos, and writes
 * summary totals into remembered states. It closes the manager when it finishes. The user picks a
 * start date and an end date in two DatePickerDialogs. Once both are set, buscarAbonos reloads
 * every abono in a coroutine, keeps those whose day falls inside the inclusive range, and stores
 * them in abonos, which drives the list at the bottom. When PremiumUtils reports no premium, the
 * content is blurred and a locked card is drawn over it.
 */
package com.zenbelix.crediapp

import android.app.DatePickerDialog
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.crediapp.database.DatabaseManager
import com.example.crediapp.models.Abono
import com.example.crediapp.models.Cliente
import com.example.crediapp.utils.PremiumUtils
import kotlinx.coroutines.launch
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@Composable
fun InformesScreen(navController: NavController? = null) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one DatabaseManager for as long as this screen stays in composition, so the
    // load effect, the search and the dispose effect all open and close the same instance.
    val dbManager = remember { DatabaseManager(context) }
    // Premium status is read once and cached by remember, so it is not re-read while this screen
    // stays in composition.
    val isPremium = remember { PremiumUtils.isPremium(context) }

    // Formateadores para utilidad
    val currencyFormat = remember {
        // Colombian currency format with zero fraction digits, so amounts are rounded to whole
        // units, e.g. 1500.6 is shown as 1501.
        NumberFormat.getCurrencyInstance(Locale("es", "CO")).apply {
            maximumFractionDigits = 0
            minimumFractionDigits = 0
        }
    }
    // Formatos de fecha para la base de datos
    val dateFormat = remember { SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()) }
    val fullDateFormat = remember { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()) }
    // Day-first format used only for the text shown in the filter fields, never for parsing stored
    // dates.
    val displayDateFormat = remember { SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()) }

    // Estado para almacenar los datos
    val clientes = remember { mutableStateOf<List<Cliente>>(emptyList()) }
    // Holds only the search result; it is empty both before any search and after a search with no
    // matches, and SinAbonos gets the date states to tell these apart.
    val abonos = remember { mutableStateOf<List<Abono>>(emptyList()) }

    // Estados para resúmenes
    val totalClientes = remember { mutableStateOf(0) }
    // These counters and sums are written once by the load effect and are never recomputed after a
    // search.
    val creditosActivos = remember { mutableStateOf(0) }
    val creditosPagados = remember { mutableStateOf(0) }
    val totalVentas = remember { mutableStateOf(0.0) }
    val totalCompras = remember { mutableStateOf(0.0) }
    val totalGanancia = remember { mutableStateOf(0.0) }  // Estado para la ganancia
    val totalAbonos = remember { mutableStateOf(0.0) }
    val totalPendiente = remember { mutableStateOf(0.0) }
    // Sum of valorAbono for abonos dated from the first day of the current month through today.
    val abonosDelMes = remember { mutableStateOf(0.0) }

    // Estados para filtros de fecha
    val fechaInicio = remember { mutableStateOf<Date?>(null) }
    // fechaInicio is stored at 00:00:00.000 and fechaFin at 23:59:59.999 of the chosen days, which
    // lets the range test in buscarAbonos include both end days.
    val fechaFin = remember { mutableStateOf<Date?>(null) }
    // Display strings are kept apart from the Date values so the fields show dd/MM/yyyy; they stay
    // empty until a date is picked.
    val fechaInicioDisplay = remember { mutableStateOf("") }
    val fechaFinDisplay = remember { mutableStateOf("") }

    // Estado para el diálogo de activación premium
    val mostrarDialogoActivacion = remember { mutableStateOf(false) }

    // Función para buscar abonos con fechas seleccionadas
    val buscarAbonos = remember(scope, dbManager, dateFormat, context) {
        {
            // Does nothing unless both dates are set; the date pickers call it only once the other
            // date already exists.
            if (fechaInicio.value != null && fechaFin.value != null) {
                // Runs on the composition's scope, so the coroutine is cancelled if the screen
                // leaves composition.
                scope.launch {
                    // The initial load closed the database, so the search opens it again.
                    dbManager.open()
                    try {
                        // Every abono is read and the range filter is applied in memory, not in
                        // the query.
                        val todosAbonos = dbManager.obtenerTodosLosAbonos()
                        Log.d("InformesScreen", "Total de abonos en la base de datos: ${todosAbonos.size}")

                        val abonosFiltrados = todosAbonos.filter { abono ->
                            // Convertir fecha del abono a objeto Date para comparar
                            val fechaAbonoStr = abono.fechaAbono?.split(" ")?.get(0) ?: ""
                            // parse throws on text it cannot read; turning that into null drops
                            // just that abono instead of ending the whole search in the outer
                            // catch.
                            val fechaAbono = try {
                                dateFormat.parse(fechaAbonoStr)
                            } catch (e: Exception) {
                                Log.e("InformesScreen", "Error al convertir fecha: $fechaAbonoStr", e)
                                null
                            }

                            // Abonos whose date could not be parsed are always left out of the
                            // result.
                            if (fechaAbono != null) {
                                // Inclusive check. With a start picked on day 1, an abono on day 1
                                // parses to the same midnight, so after() is false but equality is
                                // true and it is kept. With an end picked on day 31
                                // (23:59:59.999), an abono on day 31 at midnight is before() it
                                // and kept, while one on the next day is dropped.
                                val isInRange = (fechaAbono.after(fechaInicio.value!!) || fechaAbono == fechaInicio.value!!) &&
                                        (fechaAbono.before(fechaFin.value!!) || fechaAbono == fechaFin.value!!)

                                Log.d("InformesScreen", "Abono ID: ${abono.id}, Fecha: ${abono.fechaAbono}, En rango: $isInRange")
                                isInRange
                            } else {
                                false
                            }
                        }

                        Log.d("InformesScreen", "Abonos filtrados por rango de fecha: ${abonosFiltrados.size}")
                        // Assigning the state recomposes the LazyColumn, replacing SinAbonos with
                        // one AbonoItem per match.
                        abonos.value = abonosFiltrados

                        // An empty result still replaces any earlier list, so the previous
                        // search's rows disappear and the toast explains why.
                        if (abonosFiltrados.isEmpty()) {
                            Log.d("InformesScreen", "No se encontraron abonos en el rango de fechas seleccionado")
                            Toast.makeText(context, "No se encontraron abonos en el rango de fechas seleccionado", Toast.LENGTH_LONG).show()
                        } else {
                            Log.d("InformesScreen", "Se encontraron ${abonosFiltrados.size} abonos en el rango de fechas")
                        }
                    } catch (e: Exception) {
                        // Read or filter failures end here; abonos keeps whatever list it held
                        // before this search.
                        Log.e("InformesScreen", "Error al buscar abonos: ${e.message}", e)
                        e.printStackTrace()
                        Toast.makeText(context, "Error al buscar abonos: ${e.message}", Toast.LENGTH_LONG).show()
                    } finally {
                        // Runs on success and on failure, so every open() made by a search is
                        // matched by a close().
                        dbManager.close()
                    }
                }
            }
        }
    }

    // Cargar datos iniciales
    LaunchedEffect(Unit) {
        // Key Unit makes this block run once per entry into composition; the manager is opened
        // here and closed in the finally below.
        dbManager.open()
        try {
            // Cargar clientes para resumen
            clientes.value = dbManager.obtenerClientes()
            // totalClientes is simply the number of clients returned.
            totalClientes.value = clientes.value.size

            // Obtener datos reales de la base de datos
            val todosLosCreditos = dbManager.obtenerTodosLosCreditos()
            // Only the exact strings "Pendiente" and "Pagado" are counted; a credit with any other
            // estado is in neither count but is still included in the sums below.
            creditosActivos.value = todosLosCreditos.count { it.estado == "Pendiente" }
            creditosPagados.value = todosLosCreditos.count { it.estado == "Pagado" }

            // Calcular totales usando datos reales
            totalVentas.value = todosLosCreditos.sumOf { it.valorVenta }
            // Example: ventas 500000 and compras 350000 give a ganancia of 150000 on the next
            // assignment; it can go negative if compras exceed ventas.
            totalCompras.value = todosLosCreditos.sumOf { it.valorCompra }

            // Calcular la ganancia como la diferencia entre ventas y compras
            totalGanancia.value = totalVentas.value - totalCompras.value

            // Calcular total de abonos (para referencia)
            totalAbonos.value = todosLosCreditos.sumOf { it.abono }

            // Calcular total pendiente (para referencia)
            totalPendiente.value = todosLosCreditos.sumOf { it.saldo }

            // Calcular abonos del mes actual (para referencia)
            val calendar = Calendar.getInstance()
            // fechaActual is formatted before the day is changed, so it holds today; both bounds
            // become strings and are parsed back below to midnight Dates.
            val fechaActual = dateFormat.format(calendar.time)
            // Moves the calendar to the first day of the same month; the time of day is kept, but
            // the yyyy-MM-dd format drops it.
            calendar.set(Calendar.DAY_OF_MONTH, 1)
            val primerDiaMes = dateFormat.format(calendar.time)

            // A separate read of all abonos, independent of the date search and of the abonos
            // state.
            val todosAbonos = dbManager.obtenerTodosLosAbonos()
            // Unlike the search, a parse failure here is not caught per abono, so it ends the
            // whole load in the catch below and skips the remaining assignments.
            val abonosMes = todosAbonos.filter { abono ->
                val fechaAbono = abono.fechaAbono?.split(" ")?.let { partes ->
                    if (partes.isNotEmpty()) dateFormat.parse(partes[0]) else null
                }
                // Both bounds are inclusive through !before and !after. If today is day 20, abonos
                // dated days 1 to 20 count, while one from the previous month or dated day 21 does
                // not.
                fechaAbono != null && !fechaAbono.before(dateFormat.parse(primerDiaMes)) &&
                        !fechaAbono.after(dateFormat.parse(fechaActual))
            }
            // valorAbono is converted to Double so sumOf adds in Double, matching the state's
            // type.
            abonosDelMes.value = abonosMes.sumOf { it.valorAbono.toDouble() }

            // Inicializar lista de abonos vacía
            abonos.value = emptyList()
        } catch (e: Exception) {
            // States assigned before the failure keep their new values and the rest stay at their
            // initial zeros.
            Log.e("InformesScreen", "Error al cargar datos: ${e.message}")
            Toast.makeText(context, "Error al cargar datos: ${e.message}", Toast.LENGTH_LONG).show()
        } finally {
            // Closes the manager on both paths, before any search can open it again.
            dbManager.close()
        }
    }

    // Funcionalidad para navegar a la pestaña de Admin
    val navigateToAdminTab: () -> Unit = remember(navController, context) {
        {
            // The dialog flag is cleared first, whichever branch runs next.
            mostrarDialogoActivacion.value = false
            // navController defaults to null, so this screen can be composed without navigation
            // and falls into the else branch.
            if (navController != null) {
                // popUpTo with inclusive removes the existing dashboard entry as well, so the new
                // dashboard replaces it instead of stacking on top.
                Log.d("InformesScreen", "Navegando a DashboardScreen con pestaña Admin")
                // Navegamos al dashboard con el tabIndex=4 que es la pestaña Admin
                navController.navigate("dashboard?tabIndex=4") {
                    // Limpiar la pila de navegación hasta el dashboard
                    popUpTo("dashboard") { inclusive = true }
                }
            } else {
                // Without a NavController the user only gets a short toast and the screen stays as
                // it is.
                Log.e("InformesScreen", "Error: NavController es null")
                Toast.makeText(
                    context,
                    "No se puede navegar a la página de activación. Inténtalo más tarde.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    // Función para mostrar el selector de fecha de inicio
    val showDatePickerInicio = remember(context, displayDateFormat, buscarAbonos) {
        {
            // The dialog opens on the previously chosen start date, or on today when none has been
            // chosen.
            val calendar = Calendar.getInstance()
            if (fechaInicio.value != null) {
                calendar.time = fechaInicio.value!!
            }

            // Both Calendar.MONTH and the dialog's month are zero-based, so the values pass
            // between them unchanged in both directions.
            DatePickerDialog(
                context,
                { _, year, month, day ->
                    val selectedDate = Calendar.getInstance()
                    // La hora inicial debe ser 00:00:00
                    selectedDate.set(year, month, day, 0, 0, 0)
                    // Clearing milliseconds makes the start exactly equal to a parsed midnight,
                    // which the equality test in buscarAbonos depends on for abonos on the first
                    // day.
                    selectedDate.set(Calendar.MILLISECOND, 0)

                    // Guardar la fecha seleccionada
                    fechaInicio.value = selectedDate.time

                    // Formatear para mostrar sin hora
                    fechaInicioDisplay.value = displayDateFormat.format(selectedDate.time)
                    Log.d("InformesScreen", "Fecha inicio seleccionada: ${fechaInicioDisplay.value}")

                    // Iniciar la búsqueda automáticamente si tenemos ambas fechas
                    if (fechaFin.value != null) {
                        // The search starts automatically only when the end date is already set;
                        // otherwise picking the end date triggers it.
                        Log.d("InformesScreen", "Ambas fechas seleccionadas, llamando a buscarAbonos")
                        buscarAbonos()
                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            ).show()
        }
    }

    // Función para mostrar el selector de fecha de fin
    val showDatePickerFin = remember(context, displayDateFormat, buscarAbonos) {
        {
            // The dialog opens on the previously chosen end date, or on today when none has been
            // chosen.
            val calendar = Calendar.getInstance()
            if (fechaFin.value != null) {
                calendar.time = fechaFin.value!!
            }

            DatePickerDialog(
                context,
                { _, year, month, day ->
                    val selectedDate = Calendar.getInstance()
                    // La hora final debe ser 23:59:59 para incluir todo el día
                    selectedDate.set(year, month, day, 23, 59, 59)
                    // With 999 ms the end is the last millisecond of the chosen day, so any abono
                    // on that day parses to an earlier instant.
                    selectedDate.set(Calendar.MILLISECOND, 999)

                    // Guardar la fecha seleccionada
                    fechaFin.value = selectedDate.time

                    // Formatear para mostrar sin hora
                    fechaFinDisplay.value = displayDateFormat.format(selectedDate.time)
                    Log.d("InformesScreen", "Fecha fin seleccionada: ${fechaFinDisplay.value}")

                    // Iniciar la búsqueda automáticamente si tenemos ambas fechas
                    if (fechaInicio.value != null) {
                        Log.d("InformesScreen", "Ambas fechas seleccionadas, llamando a buscarAbonos")
                        // Picking either date second starts the search, so a changed end date
                        // reruns it with the stored start date.
                        buscarAbonos()
                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            ).show()
        }
    }

    // The Box stacks the premium overlay on top of the main column when both are drawn.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Contenido principal, difuminado si no es premium
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .then(if (!isPremium) Modifier.blur(8.dp) else Modifier)) {
            // One LazyColumn holds the summaries, the filter and the results, so everything
            // scrolls together.
            LazyColumn(
                modifier = Modifier.fillMaxSize()
            ) {
                // ✅ Resumen de Clientes con Créditos Reales
                item {
                    ResumenClientes(totalClientes, creditosActivos, creditosPagados)
                }

                // ✅ Resumen de Ventas Calculado desde la Base de Datos
                item {
                    // VentasItem and GananciaItem are called first and their result is then
                    // invoked with the item scope.
                    VentasItem(currencyFormat, totalVentas)(this)
                }

                // ✅ Resumen de Ganancia
                item {
                    GananciaItem(currencyFormat, totalGanancia)(this)
                }

                // ✅ Resumen de Abonos desde la Base de Datos
                item {
                    ResumenAbonos(currencyFormat, totalAbonos)
                }

                // ✅ Resumen de Pendiente
                item {
                    ResumenPendiente(currencyFormat, totalPendiente)
                }

                // ✅ Resumen de Abonos del Mes (para referencia)
                item {
                    ResumenAbonosDelMes(currencyFormat, abonosDelMes)
                }

                // ✅ Título de la sección
                item {
                    Text(
                        text = "Consultar Abonos por Fecha",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(vertical = 16.dp)
                    )
                }

                // ✅ Instrucción para el usuario
                item {
                    Text(
                        text = "Selecciona un rango de fechas para ver los abonos:",
                        fontSize = 14.sp,
                        color = Color.Gray,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )
                }

                // ✅ Selector de fecha
                item {
                    // FiltroFechas gets both picker callbacks and the display strings, which show
                    // empty text until a date is picked.
                    FiltroFechas(showDatePickerInicio, showDatePickerFin, fechaInicioDisplay, fechaFinDisplay)
                }

                // ✅ Botón de búsqueda
                item {
                    // BotonBuscar gets the same buscarAbonos lambda as the pickers, plus the date
                    // states and context.
                    BotonBuscar(buscarAbonos, context, fechaInicio, fechaFin)
                }

                // ✅ Mostrar abonos filtrados si hay datos
                if (abonos.value.isEmpty()) {
                    // abonos.value is read inside the list content, so this branch is chosen again
                    // on each recomposition after a search.
                    item {
                        SinAbonos(fechaInicio, fechaFin)
                    }
                } else {
                    // One row per filtered abono, in the order obtenerTodosLosAbonos returned
                    // them.
                    items(abonos.value) { abono ->
                        AbonoItem(abono, currencyFormat)
                    }
                }
            }
        }

        // Overlay de premium si no está activado
        if (!isPremium) {
            // Drawn after the main column, so the card sits above the blurred content.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                contentAlignment = Alignment.Center
            ) {
                Card(
                    modifier = Modifier
                        .width(280.dp)
                        .padding(8.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = Color(0xFFF5F5F5)
                    ),
                    elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            imageVector = Icons.Default.Lock,
                            contentDescription = null,
                            modifier = Modifier
                                .size(56.dp)
                                .padding(bottom = 12.dp),
                            tint = Color(0xFFFFA000)
                        )

                        Text(
                            text = "VERSIÓN PREMIUM REQUERIDA",
                            modifier = Modifier.padding(bottom = 12.dp),
                            color = Color(0xFF212121),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.ExtraBold,
                            textAlign = TextAlign.Center
                        )

                        Text(
                            text = "Para acceder al módulo de informes y estadísticas necesitas actualizar a la versión premium.",
                            modifier = Modifier.padding(bottom = 20.dp),
                            color = Color(0xFF424242),
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center
                        )

                        Button(
                            onClick = {
                                if (navController != null) {
                                    // This button navigates to the "admin" route only when a
                                    // NavController exists; with null the click does nothing.
                                    navController.navigate("admin")
                                }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(48.dp),
                            shape = RoundedCornerShape(24.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFFFF9800)
                            )
                        ) {
                            Text(
                                text = "ACTUALIZAR A PREMIUM",
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        }
    }

    // Limpiar recursos
    DisposableEffect(Unit) {
        onDispose {
            // Runs when the screen leaves composition; close() is called here even though each
            // load and search also closes the manager in its own finally block.
            dbManager.close()
        }
    }
}
