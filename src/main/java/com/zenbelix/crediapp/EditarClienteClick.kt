/*
 * Binds one client to the edit callback, so a click needs no arguments.
 */
package com.zenbelix.crediapp

import com.example.crediapp.models.Cliente

class EditarClienteClick(
    private val editarCliente: (Cliente) -> Any,
    private val cliente: Cliente
) {
    operator fun invoke() { editarCliente(cliente) }
}
