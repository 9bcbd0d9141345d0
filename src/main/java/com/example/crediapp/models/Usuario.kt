/*
 * Holds one user account's login name, password, full name and creation date, and implements
 * java.io.Serializable.
 */
package com.example.crediapp.models

import java.io.Serializable

data class Usuario(
    var id: Int = 0,
    var username: String = "",
    var password: String = "",
    var nombreCompleto: String? = null,
    var fechaCreacion: String? = null
) : Serializable
