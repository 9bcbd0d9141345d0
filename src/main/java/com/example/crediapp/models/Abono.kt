/*
 * Holds one abonos row, plus client and credit details that the table does not store.
 */
package com.example.crediapp.models

data class Abono(
    var id: Int = 0,
    val idCredito: Int = 0,
    val valorAbono: Int = 0,
    var fechaAbono: String? = null,
    val saldoAnterior: Int = 0,
    val saldoPosterior: Int = 0,
    var nombreCliente: String = "",
    var detalleCredito: String = ""
) {
    /**
     * Declared in the body, so it is left out of equals, hashCode, copy and toString.
     */
    var telefonoCliente: String? = null
    var valorVenta: Double? = null
}
