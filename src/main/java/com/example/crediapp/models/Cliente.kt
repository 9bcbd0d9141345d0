/*
 * Holds one clientes row; fechaRegistro has no matching table column.
 */
package com.example.crediapp.models

data class Cliente(
    var id: Int = 0,
    var nombre: String = "",
    var telefono: String? = null,
    var direccion: String? = null,
    var detalle: String? = null,
    var fechaRegistro: String? = null
)
