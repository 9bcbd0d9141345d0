package com.zenbelix.crediapp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

private val pestanas = listOf("Clientes", "Créditos", "Deudas", "Informes", "Admin")

/**
 * The five tabs, opening on tabIndex. When the registrarAbono route returns, it leaves selectedTab
 * and clienteId in this entry's saved state, and the Créditos tab opens with that client.
 */
@Composable
fun DashboardScreen(navController: NavController, tabIndex: Int) {
    var selectedTab by rememberSaveable { mutableStateOf(tabIndex) }
    var clienteId by rememberSaveable { mutableStateOf<Int?>(null) }
    val savedStateHandle = remember { navController.currentBackStackEntry?.savedStateHandle }

    LaunchedEffect(savedStateHandle) {
        savedStateHandle?.remove<Int>("clienteId")?.let { clienteId = it }
        savedStateHandle?.remove<Int>("selectedTab")?.let { selectedTab = it }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = selectedTab) {
            pestanas.forEachIndexed { index, titulo ->
                // Content without the text tab's side padding, so the five labels fit a phone's width.
                Tab(selected = selectedTab == index, onClick = { selectedTab = index }) {
                    Text(titulo, fontSize = 12.sp, maxLines = 1, modifier = Modifier.padding(vertical = 14.dp))
                }
            }
        }
        when (selectedTab) {
            0 -> ClientesScreen()
            1 -> CreditosScreen(clienteId)
            2 -> DeudasScreen(navController)
            3 -> InformesScreen(navController)
            else -> AdminScreen(navController)
        }
    }
}
