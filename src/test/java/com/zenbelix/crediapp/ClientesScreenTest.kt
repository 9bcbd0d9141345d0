/*
 * Exercises the Clientes tab as a user would: creating, sorting, searching by name or phone,
 * editing, deleting, validating the name, and the free limit of three created clients.
 * nuevoCliente only fills the form. Each test then presses Confirmar, which is disabled while
 * saving is not allowed, or the Guardar icon, which stays clickable and explains the refusal in a
 * toast. Results are checked both on screen and in the database through conDb.
 */
package com.zenbelix.crediapp

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.crediapp.models.Cliente
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ClientesScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun nuevoCliente(nombre: String, telefono: String = "") {
        compose.onNodeWithText("Nuevo Cliente").performClick()
        compose.onNodeWithText("Nombre Completo").performTextInput(nombre)
        if (telefono.isNotEmpty()) compose.onNodeWithText("WhatsApp").performTextInput(telefono)
    }

    /**
     * A smaller top means higher on screen, so comparing two nodes' tops tells their order in the
     * list.
     */
    private fun top(texto: String) = compose.onNodeWithText(texto).fetchSemanticsNode().boundsInRoot.top

    private fun nombresGuardados() = conDb { obtenerClientes().map { it.nombre } }

    @Test
    fun aNewUserAddsSearchesEditsAndDeletesClients() {
        compose.irA("Clientes")
        nuevoCliente("Bruno Díaz", "3001112233")
        compose.onNodeWithText("Confirmar").performClick()
        nuevoCliente("Ana Pérez", "3004445566")
        compose.onNodeWithText("Confirmar").performClick()
        compose.waitForIdle()
        // Bruno is created first, so Ana appearing above him shows the list is sorted by name
        // rather than by insertion.
        assertTrue("sorted by name", top("Ana Pérez") < top("Bruno Díaz"))

        // "Bru" matches only Bruno's name, so Ana must disappear from the results.
        compose.onNodeWithText("Buscar por nombre, código o número").performTextInput("Bru")
        compose.onNodeWithText("Buscar").performClick()
        compose.onNodeWithText("Bruno Díaz").assertExists()
        compose.onNodeWithText("Ana Pérez").assertDoesNotExist()

        compose.onNodeWithContentDescription("Editar Bruno Díaz").performClick()
        // The phone field is found by the number it holds, cleared, and then typed into by its
        // label.
        compose.onNodeWithText("3001112233").performTextClearance()
        compose.onNodeWithText("WhatsApp").performTextInput("3109998877")
        compose.onNodeWithText("Actualizar").performClick()
        // single() also checks that the search for "Bruno" returns exactly one client.
        assertEquals("3109998877", conDb { buscarClientes("Bruno").single().telefono })

        compose.onNodeWithContentDescription("Eliminar Ana Pérez").performClick()
        compose.waitForIdle()
        assertEquals(listOf("Bruno Díaz"), nombresGuardados())
        // Two clients were created and one deleted, yet the counter reads 2/3, so the limit counts
        // clients created rather than clients stored.
        compose.onNodeWithText("Límite de clientes: 2/3", substring = true).assertExists()
    }

    @Test
    fun searchFindsByPhoneAndLimpiarShowsAllAgain() {
        conDb {
            agregarCliente(Cliente(nombre = "Carla Ruiz", telefono = "3201234567"))
            agregarCliente(Cliente(nombre = "Diego Mora", telefono = "3157654321"))
        }
        compose.irA("Clientes")
        // "765" appears only in Diego's number 3157654321, so the match can only come from the
        // phone.
        compose.onNodeWithText("Buscar por nombre, código o número").performTextInput("765")
        compose.onNodeWithContentDescription("Buscar").performClick()
        compose.onNodeWithText("Diego Mora").assertExists()
        compose.onNodeWithText("Carla Ruiz").assertDoesNotExist()
        compose.onNodeWithText("Limpiar").performClick()
        compose.onNodeWithText("Carla Ruiz").assertExists()
        compose.onNodeWithText("Diego Mora").assertExists()
    }

    @Test
    fun anEmptyNameIsRefusedAndNothingIsStored() {
        compose.irA("Clientes")
        compose.onNodeWithText("Nuevo Cliente").performClick()
        compose.onNodeWithText("Confirmar").assertIsNotEnabled()
        compose.onNodeWithContentDescription("Guardar").performClick()
        assertEquals("El nombre es obligatorio", ultimoToast())
        assertEquals(emptyList<String>(), nombresGuardados())
    }

    @Test
    fun aFreeUserStopsAtThreeCreatedClientsWhilePremiumGoesOn() {
        // Three clients stored directly already fill the free limit, 3/3.
        conDb { listOf("Uno", "Dos", "Tres").forEach { agregarCliente(Cliente(nombre = it)) } }
        compose.irA("Clientes")
        compose.onNodeWithText("Límite de clientes: 3/3", substring = true).assertExists()
        nuevoCliente("Cuatro")
        compose.onNodeWithText("Confirmar").assertIsNotEnabled()
        compose.onNodeWithContentDescription("Guardar").performClick()
        assertEquals("Has alcanzado el límite de clientes en la versión gratuita", ultimoToast())
        assertEquals(3, nombresGuardados().size)

        activarPremiumEnPrueba()
        // The screen is reopened through another tab after premium is activated and before the
        // fourth client is tried.
        compose.abrirPestana("Deudas")
        compose.abrirPestana("Clientes")
        nuevoCliente("Cuatro")
        compose.onNodeWithText("Confirmar").performClick()
        compose.waitForIdle()
        // Four clients are stored and listed by name, which gives Cuatro, Dos, Tres, Uno.
        assertEquals(listOf("Cuatro", "Dos", "Tres", "Uno"), nombresGuardados())
    }
}
