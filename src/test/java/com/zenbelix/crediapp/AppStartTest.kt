/*
 * Launches MainActivity under the Compose test rule and checks start-up navigation. The home
 * screen's logo and its loan-management button lead to the dashboard with Clientes selected. Each
 * tab's label leads to a screen recognised by one text that only that screen shows. A dashboard
 * route with a tabIndex argument selects the matching tab. Nodes are found by their exact visible
 * Spanish text or content description, so renaming any UI string breaks these tests.
 */
package com.zenbelix.crediapp

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnHomeAndItsButtonOpensTheDashboardOnClientes() {
        compose.onNodeWithContentDescription("Logo CREDIAPP").assertIsDisplayed()
        // Starting from home, this click has to land on the dashboard, where Clientes is expected
        // to be the selected tab and its search screen visible.
        compose.onNodeWithText("Gestión de Préstamos").performClick()
        compose.onNodeWithText("Clientes").assertIsSelected()
        compose.onNodeWithText("Buscar Clientes").assertIsDisplayed()
    }

    @Test
    fun eachTabOpensItsScreen() {
        // No premium licence is activated here, so Informes is expected to show its locked notice.
        // The walk ends on Clientes to check the way back to that tab.
        compose.irA("Créditos")
        compose.onNodeWithText("Seleccione un cliente").assertIsDisplayed()
        compose.abrirPestana("Deudas")
        compose.onNodeWithText("RESUMEN DE CRÉDITOS").assertIsDisplayed()
        compose.abrirPestana("Informes")
        compose.onNodeWithText("VERSIÓN PREMIUM REQUERIDA").assertIsDisplayed()
        compose.abrirPestana("Admin")
        compose.onNodeWithText("Activar Premium").assertIsDisplayed()
        compose.abrirPestana("Clientes")
        compose.onNodeWithText("Buscar Clientes").assertIsDisplayed()
    }

    @Test
    fun theTabIndexRouteOpensThatTab() {
        // The controller is created inside the composed content, so nav is assigned only once
        // mostrar has composed it.
        lateinit var nav: NavHostController
        compose.mostrar {
            nav = rememberNavController()
            MainScreen(nav)
        }
        // runOnIdle runs after composition settles, so nav is already set, and navigate is called
        // on the UI thread. Route argument 4 is expected to select Admin and show its premium
        // features.
        compose.runOnIdle { nav.navigate("dashboard?tabIndex=4") }
        compose.onNodeWithText("Admin").assertIsSelected()
        compose.onNodeWithText("Funcionalidades Premium").assertIsDisplayed()
    }
}
