/*
 * Binds one client to the delete callback; invoke() calls it and drops the returned Job.
 */
package com.zenbelix.crediapp

import com.example.crediapp.models.Cliente
import kotlinx.coroutines.Job

class EliminarClienteClick(
    private val eliminarCliente: (Cliente) -> Job,
    private val cliente: Cliente
) {
    operator fun invoke() { eliminarCliente(cliente) }
}
