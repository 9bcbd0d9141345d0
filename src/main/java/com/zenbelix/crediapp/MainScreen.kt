package com.zenbelix.crediapp

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

@Composable
fun MainScreen(navController: NavHostController = rememberNavController()) {
    NavHost(
        navController = navController,
        startDestination = "home"
    ) {
        // Pantalla de inicio: su botón abre el dashboard
        composable("home") {
            HomeScreen(navController)
        }

        // Ruta principal del dashboard que soporta parámetro tabIndex
        composable(
            route = "dashboard?tabIndex={tabIndex}",
            arguments = listOf(
                navArgument("tabIndex") {
                    type = NavType.IntType
                    // The default lets the bare "dashboard" route that HomeScreen opens match this
                    // route without a query argument, which opens tab 0.
                    defaultValue = 0
                }
            )
        ) { backStackEntry ->
            val tabIndex = backStackEntry.arguments?.getInt("tabIndex") ?: 0
            Log.d("MainScreen", "Navegando a DashboardScreen con tabIndex=$tabIndex")
            DashboardScreen(navController, tabIndex)
        }

        // Ruta para la pantalla de registrar abono con parámetros
        composable(
            route = "registrarAbono/{clienteId}/{creditoId}",
            arguments = listOf(
                navArgument("clienteId") { type = NavType.IntType },
                navArgument("creditoId") { type = NavType.IntType }
            )
        ) { backStackEntry ->
            val clienteId = backStackEntry.arguments?.getInt("clienteId") ?: 0
            // Both ids are required path arguments, so the 0 fallback applies only when the
            // arguments bundle is null.
            val creditoId = backStackEntry.arguments?.getInt("creditoId") ?: 0

            Log.d("MainScreen", "Navegando a RegistrarAbonoScreen: cliente=$clienteId, credito=$creditoId")

            // Write clienteId and tab 1 into the previous entry's saved state before popping;
            // after popBackStack that entry is no longer the previous one, so the values would
            // land elsewhere.
            RegistrarAbonoScreen(
                creditoId = creditoId,
                onAbonoRegistrado = {
                    // Devolver datos a la pantalla anterior antes de regresar
                    navController.previousBackStackEntry?.savedStateHandle?.set("clienteId", clienteId)
                    navController.previousBackStackEntry?.savedStateHandle?.set("selectedTab", 1)
                    navController.popBackStack()
                }
            )
        }

        composable("admin") {
            Log.d("MainScreen", "Navegando directamente a AdminScreen")
            AdminScreen(navController)
        }
    }
}
