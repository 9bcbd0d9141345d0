/*
 * Holds one credit: the client, item detail, purchase and sale values, payment made, remaining
 * balance and status.
 */
package com.example.crediapp.models

/**
 * Only idCliente is read-only after construction, and every field has a default, so Credito() can
 * be built with no arguments.
 */
data class Credito(
    var id: Int = 0,
    val idCliente: Int = 0,
    var detalle: String = "",
    var valorCompra: Double = 0.0,
    var valorVenta: Double = 0.0,
    var fechaCredito: String? = null,
    var abono: Double = 0.0,
    var saldo: Double = 0.0,
    var estado: String = "Pendiente", // Valor por defecto
    var nombreCliente: String = ""
)
