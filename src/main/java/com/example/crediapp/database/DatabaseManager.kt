/*
 * Stores clients, their credits and the payments (abonos) on those credits in a local SQLite
 * database, and caps how many clients and credits a non-premium user may create. The helper builds
 * the schema on a fresh install or migrates an older one. open() must run before any data method,
 * because they all read or write through the db field and fall back to defaults such as empty
 * lists, 0, -1, null or true when it is unset. A single-row limites table keeps running creation
 * counts. clientesDisponibles and creditosDisponibles check those counts, and a count goes up only
 * after a successful non-premium insert. Adding an abono also rewrites its credit's paid total,
 * balance and state, so payment rows and credit rows change together.
 */
package com.example.crediapp.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.example.crediapp.models.Abono
import com.example.crediapp.models.Cliente
import com.example.crediapp.models.Credito
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DatabaseManager(private val context: Context) : 
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    
    /**
     * Writable database assigned by open(). It stays null until then, so every query below uses ?.
     * and returns its fallback value instead of throwing. onCreate and onUpgrade do not use it;
     * they receive their own handle.
     */
    private var db: SQLiteDatabase? = null
    
    companion object {
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version, so
         * the oldVersion checks there must cover each step up to this value.
         */
        private const val DATABASE_VERSION = 6 // Incrementado para la tabla de límites
        private const val DATABASE_NAME = "crediapp.db"
        
        // Límites para usuarios gratuitos
        const val LIMITE_CLIENTES = 3
        /**
         * Free-tier caps are compared against the creation counters in the limites table, not
         * against the rows present now. With LIMITE_CLIENTES at 3, counts 0, 1 and 2 each allow an
         * insert, so the third client is accepted and the fourth is refused.
         */
        const val LIMITE_CREDITOS = 10
        
        // Tabla Clientes
        private const val TABLE_CLIENTES = "clientes"
        private const val COL_CLIENTE_ID = "id"
        private const val COL_CLIENTE_NOMBRE = "nombre"
        private const val COL_CLIENTE_TELEFONO = "telefono"
        private const val COL_CLIENTE_DIRECCION = "direccion"
        private const val COL_CLIENTE_DETALLE = "detalle"
        private const val COL_CLIENTE_FECHA_REGISTRO = "fecha_registro"
        
        // Tabla Creditos
        private const val TABLE_CREDITOS = "creditos"
        private const val COL_CREDITO_ID = "id"
        private const val COL_CREDITO_ID_CLIENTE = "id_cliente"
        private const val COL_CREDITO_DETALLE = "detalle"
        private const val COL_CREDITO_VALOR_COMPRA = "valor_compra"
        private const val COL_CREDITO_VALOR_VENTA = "valor_venta"
        private const val COL_CREDITO_FECHA = "fecha_credito"
        private const val COL_CREDITO_ABONO = "abono"
        private const val COL_CREDITO_SALDO = "saldo"
        private const val COL_CREDITO_ESTADO = "estado"
        
        // Tabla Abonos
        private const val TABLE_ABONOS = "abonos"
        private const val COL_ABONO_ID = "id"
        private const val COL_ABONO_ID_CREDITO = "id_credito"
        private const val COL_ABONO_VALOR = "valor_abono"
        private const val COL_ABONO_FECHA = "fecha_abono"
        private const val COL_ABONO_SALDO_ANTERIOR = "saldo_anterior"
        private const val COL_ABONO_SALDO_POSTERIOR = "saldo_posterior"
        
        // Tabla Límites
        private const val TABLE_LIMITES = "limites"
        private const val COL_LIMITE_ID = "id"
        private const val COL_LIMITE_CLIENTES_CREADOS = "clientes_creados"
        private const val COL_LIMITE_CREDITOS_CREADOS = "creditos_creados"
        private const val COL_LIMITE_ULTIMA_ACTUALIZACION = "ultima_actualizacion"
    }
    
    /**
     * Runs only when no database file exists yet and builds the whole current schema, which has to
     * match what onUpgrade produces from older versions.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // Crear tabla Clientes
        val createClientesTable = """
            CREATE TABLE $TABLE_CLIENTES (
                $COL_CLIENTE_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_CLIENTE_NOMBRE TEXT NOT NULL,
                $COL_CLIENTE_TELEFONO TEXT,
                $COL_CLIENTE_DIRECCION TEXT,
                $COL_CLIENTE_DETALLE TEXT,
                $COL_CLIENTE_FECHA_REGISTRO DATETIME DEFAULT CURRENT_TIMESTAMP
            )
        """.trimIndent()
        
        // Crear tabla Creditos
        val createCreditosTable = """
            CREATE TABLE $TABLE_CREDITOS (
                $COL_CREDITO_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_CREDITO_ID_CLIENTE INTEGER NOT NULL,
                $COL_CREDITO_DETALLE TEXT,
                $COL_CREDITO_VALOR_COMPRA REAL NOT NULL,
                $COL_CREDITO_VALOR_VENTA REAL NOT NULL,
                $COL_CREDITO_FECHA DATETIME DEFAULT CURRENT_TIMESTAMP,
                $COL_CREDITO_ABONO REAL DEFAULT 0,
                $COL_CREDITO_SALDO REAL NOT NULL,
                $COL_CREDITO_ESTADO TEXT DEFAULT 'Pendiente',
                FOREIGN KEY ($COL_CREDITO_ID_CLIENTE) REFERENCES $TABLE_CLIENTES($COL_CLIENTE_ID)
            )
        """.trimIndent()
        
        // Crear tabla Abonos
        val createAbonosTable = """
            CREATE TABLE $TABLE_ABONOS (
                $COL_ABONO_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COL_ABONO_ID_CREDITO INTEGER NOT NULL,
                $COL_ABONO_VALOR INTEGER NOT NULL,
                $COL_ABONO_FECHA DATETIME DEFAULT CURRENT_TIMESTAMP,
                $COL_ABONO_SALDO_ANTERIOR INTEGER NOT NULL,
                $COL_ABONO_SALDO_POSTERIOR INTEGER NOT NULL,
                FOREIGN KEY ($COL_ABONO_ID_CREDITO) REFERENCES $TABLE_CREDITOS($COL_CREDITO_ID)
            )
        """.trimIndent()
        
        // Crear tabla Límites
        val createLimitesTable = """
            CREATE TABLE $TABLE_LIMITES (
                $COL_LIMITE_ID INTEGER PRIMARY KEY CHECK ($COL_LIMITE_ID = 1),
                $COL_LIMITE_CLIENTES_CREADOS INTEGER DEFAULT 0,
                $COL_LIMITE_CREDITOS_CREADOS INTEGER DEFAULT 0,
                $COL_LIMITE_ULTIMA_ACTUALIZACION DATETIME DEFAULT CURRENT_TIMESTAMP
            )
        """.trimIndent()
        
        // The CHECK on limites allows only id 1, making it a single row of counters. Every counter
        // query below selects or updates that row with WHERE id = 1.
        db.execSQL(createClientesTable)
        db.execSQL(createCreditosTable)
        db.execSQL(createAbonosTable)
        db.execSQL(createLimitesTable)
        
        // Inicializar contadores en 0
        val values = ContentValues().apply {
            // Seeds that one row. Without it the UPDATE statements would match nothing and the
            // SELECTs would find no row, which the readers turn into 0.
            put(COL_LIMITE_ID, 1)
            put(COL_LIMITE_CLIENTES_CREADOS, 0)
            put(COL_LIMITE_CREDITOS_CREADOS, 0)
        }
        db.insert(TABLE_LIMITES, null, values)
    }
    
    /**
     * Applies each migration whose threshold the stored version is below, in order: a version 4
     * database gets both steps and a version 5 database only the second. Each step logs and
     * swallows its own exception, so a failed step stops neither the next step nor the upgrade.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 5) {
            // The column gets an empty-string default, so existing clients read back "" rather
            // than null. If the column is already there, ALTER TABLE throws and the error is only
            // logged.
            try {
                // Añadir la columna detalle
                db.execSQL("ALTER TABLE $TABLE_CLIENTES ADD COLUMN $COL_CLIENTE_DETALLE TEXT DEFAULT ''")
                Log.d("DatabaseManager", "Columna detalle añadida a la tabla clientes")
            } catch (e: Exception) {
                Log.e("DatabaseManager", "Error al añadir columna detalle: ${e.message}")
            }
        }
        
        if (oldVersion < 6) {
            // Same table definition as in onCreate. If the table already exists, CREATE TABLE
            // throws, the catch logs it and the seeding below is skipped.
            try {
                // Crear tabla de límites
                db.execSQL("""
                    CREATE TABLE $TABLE_LIMITES (
                        $COL_LIMITE_ID INTEGER PRIMARY KEY CHECK ($COL_LIMITE_ID = 1),
                        $COL_LIMITE_CLIENTES_CREADOS INTEGER DEFAULT 0,
                        $COL_LIMITE_CREDITOS_CREADOS INTEGER DEFAULT 0,
                        $COL_LIMITE_ULTIMA_ACTUALIZACION DATETIME DEFAULT CURRENT_TIMESTAMP
                    )
                """.trimIndent())
                
                // Contar clientes y créditos actuales
                val clientesCount = countClientes(db)
                val creditosCount = countCreditos(db)
                
                // Inicializar contadores con los valores actuales
                val values = ContentValues().apply {
                    // Seeds the counters with the rows already present, so existing data counts
                    // toward the caps. For example, a free user with 4 clients starts at
                    // clientes_creados 4, and clientesDisponibles returns false because 4 is not
                    // below 3.
                    put(COL_LIMITE_ID, 1)
                    put(COL_LIMITE_CLIENTES_CREADOS, clientesCount)
                    put(COL_LIMITE_CREDITOS_CREADOS, creditosCount)
                }
                db.insert(TABLE_LIMITES, null, values)
                Log.d("DatabaseManager", "Tabla de límites creada e inicializada")
            } catch (e: Exception) {
                Log.e("DatabaseManager", "Error al crear tabla de límites: ${e.message}")
            }
        }
    }
    
    // Métodos auxiliares para contar clientes y créditos
    private fun countClientes(db: SQLiteDatabase): Int {
        // Takes the database as a parameter because it runs inside onUpgrade, before open() has
        // assigned the db field. COUNT(*) yields one row, so count stays 0 only if moveToFirst
        // fails.
        val cursor = db.rawQuery("SELECT COUNT(*) FROM $TABLE_CLIENTES", null)
        var count = 0
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0)
        }
        cursor.close()
        return count
    }
    
    private fun countCreditos(db: SQLiteDatabase): Int {
        // Same pattern as countClientes, over the creditos table.
        val cursor = db.rawQuery("SELECT COUNT(*) FROM $TABLE_CREDITOS", null)
        var count = 0
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0)
        }
        cursor.close()
        return count
    }
    
    /**
     * Must run before any data method. writableDatabase creates or upgrades the file on first
     * access, which is when onCreate or onUpgrade fire.
     */
    fun open() {
        db = this.writableDatabase
    }
    
    /**
     * Closes the handle obtained in open(), then lets the helper release its own cached database.
     */
    override fun close() {
        db?.close()
        super.close()
    }
    
    // Métodos para verificar límites
    fun clientesDisponibles(isPremium: Boolean): Boolean {
        // Premium users skip the lookup. Otherwise the stored count is compared with
        // LIMITE_CLIENTES: 2 gives true and 3 gives false. If the row or the database handle is
        // missing, the count stays 0 and the answer is true.
        if (isPremium) return true
        
        var clientesCreados = 0
        val cursor = db?.rawQuery("SELECT $COL_LIMITE_CLIENTES_CREADOS FROM $TABLE_LIMITES WHERE $COL_LIMITE_ID = 1", null)
        cursor?.use {
            if (it.moveToFirst()) {
                clientesCreados = it.getInt(0)
            }
        }
        
        return clientesCreados < LIMITE_CLIENTES
    }

    fun creditosDisponibles(isPremium: Boolean): Boolean {
        // Same rule for credits against LIMITE_CREDITOS: a count of 9 allows one more credit, and
        // a count of 10 does not.
        if (isPremium) return true

        var creditosCreados = 0
        val cursor = db?.rawQuery("SELECT $COL_LIMITE_CREDITOS_CREADOS FROM $TABLE_LIMITES WHERE $COL_LIMITE_ID = 1", null)
        cursor?.use {
            if (it.moveToFirst()) {
                creditosCreados = it.getInt(0)
            }
        }

        return creditosCreados < LIMITE_CREDITOS
    }
    
    private fun incrementarContadorClientes() {
        // The increment happens inside SQL, so the current value need not be read first, and the
        // same statement refreshes the timestamp. Only agregarCliente calls it, after a successful
        // insert.
        db?.execSQL("UPDATE $TABLE_LIMITES SET $COL_LIMITE_CLIENTES_CREADOS = $COL_LIMITE_CLIENTES_CREADOS + 1, $COL_LIMITE_ULTIMA_ACTUALIZACION = CURRENT_TIMESTAMP WHERE $COL_LIMITE_ID = 1")
    }

    private fun incrementarContadorCreditos() {
        // Credit counterpart of incrementarContadorClientes, called only from agregarCredito after
        // a successful insert.
        db?.execSQL("UPDATE $TABLE_LIMITES SET $COL_LIMITE_CREDITOS_CREADOS = $COL_LIMITE_CREDITOS_CREADOS + 1, $COL_LIMITE_ULTIMA_ACTUALIZACION = CURRENT_TIMESTAMP WHERE $COL_LIMITE_ID = 1")
    }

    fun obtenerClientesCreados(): Int {
        // Returns the creation counter, which can differ from obtenerNumeroClientes: deleting a
        // client does not lower it and premium inserts do not raise it.
        var count = 0
        val cursor = db?.rawQuery("SELECT $COL_LIMITE_CLIENTES_CREADOS FROM $TABLE_LIMITES WHERE $COL_LIMITE_ID = 1", null)
        cursor?.use {
            if (it.moveToFirst()) {
                count = it.getInt(0)
            }
        }
        return count
    }

    fun obtenerCreditosCreados(): Int {
        // Credit counterpart of obtenerClientesCreados; it returns 0 when the row or the handle is
        // missing.
        var count = 0
        val cursor = db?.rawQuery("SELECT $COL_LIMITE_CREDITOS_CREADOS FROM $TABLE_LIMITES WHERE $COL_LIMITE_ID = 1", null)
        cursor?.use {
            if (it.moveToFirst()) {
                count = it.getInt(0)
            }
        }
        return count
    }
    
    // Operaciones CRUD para Clientes
    fun agregarCliente(cliente: Cliente, isPremium: Boolean = false): Long {
        // Verificar límite de clientes para usuarios no premium
        if (!isPremium && !clientesDisponibles(isPremium)) {
            return -2 // Código de error especial para indicar que se alcanzó el límite
        }
        
        // fecha_registro is left out so the column default CURRENT_TIMESTAMP fills it, and a null
        // detalle is stored as an empty string.
        val values = ContentValues().apply {
            put(COL_CLIENTE_NOMBRE, cliente.nombre)
            put(COL_CLIENTE_TELEFONO, cliente.telefono)
            put(COL_CLIENTE_DIRECCION, cliente.direccion)
            put(COL_CLIENTE_DETALLE, cliente.detalle ?: "")
        }
        // -1 covers both a failed insert and an unset db. Otherwise the new row id is returned,
        // and AUTOINCREMENT starts it at 1, so it is positive.
        val result = db?.insert(TABLE_CLIENTES, null, values) ?: -1
        
        // Incrementar contador si la inserción fue exitosa y es usuario free
        if (result > 0 && !isPremium) {
            // Premium inserts leave the counter unchanged.
            incrementarContadorClientes()
        }
        
        return result
    }
    
    fun obtenerClientes(): List<Cliente> {
        // Returns every client ordered by name, or an empty list when db is unset. Any exception
        // is logged, and the clients read before it are still returned.
        val clientes = mutableListOf<Cliente>()
        try {
            val cursor = db?.query(
                TABLE_CLIENTES, null, null, null, null, null, "$COL_CLIENTE_NOMBRE ASC"
            ) ?: return clientes

            cursor.use {
                if (it.moveToFirst()) {
                    do {
                        val id = it.getInt(it.getColumnIndexOrThrow(COL_CLIENTE_ID))
                        val nombre = it.getString(it.getColumnIndexOrThrow(COL_CLIENTE_NOMBRE))
                        val telefono = it.getString(it.getColumnIndexOrThrow(COL_CLIENTE_TELEFONO))
                        val direccion = it.getString(it.getColumnIndexOrThrow(COL_CLIENTE_DIRECCION))
                        
                        // Intentar obtener el detalle, si no existe, usar null
                        val detalle = try {
                            it.getString(it.getColumnIndexOrThrow(COL_CLIENTE_DETALLE))
                        } catch (e: Exception) {
                            null
                        }
                        
                        // fecha_registro comes back as stored text, in the yyyy-MM-dd HH:mm:ss
                        // form that CURRENT_TIMESTAMP writes.
                        val fechaRegistro = it.getString(it.getColumnIndexOrThrow(COL_CLIENTE_FECHA_REGISTRO))
                        
                        clientes.add(Cliente(id, nombre, telefono, direccion, detalle, fechaRegistro))
                    } while (it.moveToNext())
                }
            }
        } catch (e: Exception) {
            Log.e("DatabaseManager", "Error en obtenerClientes: ${e.message}")
        }
        return clientes
    }
    
    fun buscarClientes(query: String): List<Cliente> {
        val clientes = mutableListOf<Cliente>()
        // Wraps the text in % wildcards so it matches anywhere in the name or phone; for example
        // "55" becomes "%55%". An empty query therefore matches every client, and % or _ typed by
        // the user act as wildcards. SQLite's LIKE ignores case only for ASCII letters.
        val searchQuery = "%$query%"
        try {
            val cursor = db?.query(
                TABLE_CLIENTES, null,
                "$COL_CLIENTE_NOMBRE LIKE ? OR $COL_CLIENTE_TELEFONO LIKE ?",
                arrayOf(searchQuery, searchQuery),
                null, null, "$COL_CLIENTE_NOMBRE ASC"
            ) ?: return clientes

            cursor.use {
                if (it.moveToFirst()) {
                    do {
                        val id = it.getInt(it.getColumnIndexOrThrow(COL_CLIENTE_ID))
                        val nombre = it.getString(it.getColumnIndexOrThrow(COL_CLIENTE_NOMBRE))
                        val telefono = it.getString(it.getColumnIndexOrThrow(COL_CLIENTE_TELEFONO))
                        val direccion = it.getString(it.getColumnIndexOrThrow(COL_CLIENTE_DIRECCION))
                        
                        // Intentar obtener el detalle, si no existe, usar null
                        val detalle = try {
                            it.getString(it.getColumnIndexOrThrow(COL_CLIENTE_DETALLE))
                        } catch (e: Exception) {
                            null
                        }
                        
                        val fechaRegistro = it.getString(it.getColumnIndexOrThrow(COL_CLIENTE_FECHA_REGISTRO))
                        
                        clientes.add(Cliente(id, nombre, telefono, direccion, detalle, fechaRegistro))
                    } while (it.moveToNext())
                }
            }
        } catch (e: Exception) {
            Log.e("DatabaseManager", "Error en buscarClientes: ${e.message}")
        }
        return clientes
    }
    
    fun obtenerClientePorId(id: Int): Cliente? {
        // Stays null when no row has this id, when db is unset, or when reading fails, in which
        // case the error is logged.
        var cliente: Cliente? = null
        try {
            val cursor = db?.query(
                TABLE_CLIENTES, null,
                "$COL_CLIENTE_ID = ?", arrayOf(id.toString()),
                null, null, null
            ) ?: return cliente

            cursor.use {
                if (it.moveToFirst()) {
                    val nombre = it.getString(it.getColumnIndexOrThrow(COL_CLIENTE_NOMBRE))
                    val telefono = it.getString(it.getColumnIndexOrThrow(COL_CLIENTE_TELEFONO))
                    val direccion = it.getString(it.getColumnIndexOrThrow(COL_CLIENTE_DIRECCION))
                    
                    // Intentar obtener el detalle, si no existe, usar null
                    val detalle = try {
                        it.getString(it.getColumnIndexOrThrow(COL_CLIENTE_DETALLE))
                    } catch (e: Exception) {
                        null
                    }
                    
                    val fechaRegistro = it.getString(it.getColumnIndexOrThrow(COL_CLIENTE_FECHA_REGISTRO))
                    
                    // The id parameter is reused rather than read from the cursor, since the WHERE
                    // clause already fixed it.
                    cliente = Cliente(
                        id = id,
                        nombre = nombre,
                        telefono = telefono,
                        direccion = direccion,
                        detalle = detalle,
                        fechaRegistro = fechaRegistro
                    )
                }
            }
        } catch (e: Exception) {
            Log.e("DatabaseManager", "Error en obtenerClientePorId: ${e.message}")
        }
        return cliente
    }
    
    fun actualizarCliente(cliente: Cliente): Int {
        // Overwrites name, phone, address and detalle of the row matching cliente.id, leaving
        // fecha_registro as it was. The result is the number of rows changed, which is 0 if none
        // matched or db is unset.
        val values = ContentValues().apply {
            put(COL_CLIENTE_NOMBRE, cliente.nombre)
            put(COL_CLIENTE_TELEFONO, cliente.telefono)
            put(COL_CLIENTE_DIRECCION, cliente.direccion)
            put(COL_CLIENTE_DETALLE, cliente.detalle ?: "")
        }
        return db?.update(
            TABLE_CLIENTES, values,
            "$COL_CLIENTE_ID = ?", arrayOf(cliente.id.toString())
        ) ?: 0
    }
    
    fun eliminarCliente(id: Int): Int {
        // Removes only the client row. Its credits and their abonos are not deleted here, and the
        // clientes_creados counter is not lowered.
        return db?.delete(
            TABLE_CLIENTES,
            "$COL_CLIENTE_ID = ?", arrayOf(id.toString())
        ) ?: 0
    }
    
    // Operaciones CRUD para Créditos
    fun agregarCredito(credito: Credito, isPremium: Boolean = false): Long {
        // Verificar límite de créditos para usuarios no premium
        if (!isPremium && !creditosDisponibles(isPremium)) {
            return -2 // Código de error especial para indicar que se alcanzó el límite
        }

        // abono and fecha_credito are omitted, so they take their defaults of 0 and
        // CURRENT_TIMESTAMP. saldo is stored as the caller passes it, not derived from valorVenta.
        val values = ContentValues().apply {
            put(COL_CREDITO_ID_CLIENTE, credito.idCliente)
            put(COL_CREDITO_DETALLE, credito.detalle)
            put(COL_CREDITO_VALOR_COMPRA, credito.valorCompra)
            put(COL_CREDITO_VALOR_VENTA, credito.valorVenta)
            put(COL_CREDITO_SALDO, credito.saldo)
            put(COL_CREDITO_ESTADO, credito.estado)
        }
        // -1 covers a failed insert or an unset db, and only a positive row id raises the credit
        // counter.
        val result = db?.insert(TABLE_CREDITOS, null, values) ?: -1

        // Incrementar contador si la inserción fue exitosa y es usuario free
        if (result > 0 && !isPremium) {
            incrementarContadorCreditos()
        }

        return result
    }
    
    fun obtenerCreditosPorCliente(idCliente: Int): List<Credito> {
        // Sorted by fecha_credito descending as text, which matches chronological order only while
        // every date uses the same yyyy-MM-dd HH:mm:ss layout. Unlike obtenerCreditoPorId, this
        // method does not fill in nombreCliente.
        val creditos = mutableListOf<Credito>()
        try {
            val cursor = db?.query(
                TABLE_CREDITOS, null,
                "$COL_CREDITO_ID_CLIENTE = ?", arrayOf(idCliente.toString()),
                null, null, "$COL_CREDITO_FECHA DESC"
            ) ?: return creditos

            cursor.use {
                if (it.moveToFirst()) {
                    do {
                        val id = it.getInt(it.getColumnIndexOrThrow(COL_CREDITO_ID))
                        val detalle = it.getString(it.getColumnIndexOrThrow(COL_CREDITO_DETALLE))
                        val valorCompra = it.getDouble(it.getColumnIndexOrThrow(COL_CREDITO_VALOR_COMPRA))
                        val valorVenta = it.getDouble(it.getColumnIndexOrThrow(COL_CREDITO_VALOR_VENTA))
                        val fechaCredito = it.getString(it.getColumnIndexOrThrow(COL_CREDITO_FECHA))
                        val abono = it.getDouble(it.getColumnIndexOrThrow(COL_CREDITO_ABONO))
                        val saldo = it.getDouble(it.getColumnIndexOrThrow(COL_CREDITO_SALDO))
                        val estado = it.getString(it.getColumnIndexOrThrow(COL_CREDITO_ESTADO))
                        
                        creditos.add(Credito(id, idCliente, detalle, valorCompra, valorVenta, 
                                           fechaCredito, abono, saldo, estado))
                    } while (it.moveToNext())
                }
            }
        } catch (e: Exception) {
            Log.e("DatabaseManager", "Error en obtenerCreditosPorCliente: ${e.message}")
        }
        return creditos
    }
    
    fun obtenerCreditoPorId(id: Int): Credito? {
        var credito: Credito? = null
        try {
            val cursor = db?.query(
                TABLE_CREDITOS, null,
                "$COL_CREDITO_ID = ?", arrayOf(id.toString()),
                null, null, null
            ) ?: return credito

            cursor.use {
                if (it.moveToFirst()) {
                    val idCliente = it.getInt(it.getColumnIndexOrThrow(COL_CREDITO_ID_CLIENTE))
                    val detalle = it.getString(it.getColumnIndexOrThrow(COL_CREDITO_DETALLE))
                    val valorCompra = it.getDouble(it.getColumnIndexOrThrow(COL_CREDITO_VALOR_COMPRA))
                    val valorVenta = it.getDouble(it.getColumnIndexOrThrow(COL_CREDITO_VALOR_VENTA))
                    val fechaCredito = it.getString(it.getColumnIndexOrThrow(COL_CREDITO_FECHA))
                    val abono = it.getDouble(it.getColumnIndexOrThrow(COL_CREDITO_ABONO))
                    val saldo = it.getDouble(it.getColumnIndexOrThrow(COL_CREDITO_SALDO))
                    val estado = it.getString(it.getColumnIndexOrThrow(COL_CREDITO_ESTADO))
                    
                    // The client name needs a second query on clientes. If no client row matches
                    // idCliente, nombreCliente is left unset here and the credit is still
                    // returned.
                    credito = Credito(id, idCliente, detalle, valorCompra, valorVenta, 
                                    fechaCredito, abono, saldo, estado)
                    
                    // Obtener el nombre del cliente en una consulta adicional
                    db?.query(
                        TABLE_CLIENTES, arrayOf(COL_CLIENTE_NOMBRE),
                        "$COL_CLIENTE_ID = ?", arrayOf(idCliente.toString()),
                        null, null, null
                    )?.use { cursorCliente ->
                        if (cursorCliente.moveToFirst()) {
                            val nombreCliente = cursorCliente.getString(
                                cursorCliente.getColumnIndexOrThrow(COL_CLIENTE_NOMBRE)
                            )
                            credito?.nombreCliente = nombreCliente
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("DatabaseManager", "Error en obtenerCreditoPorId: ${e.message}")
        }
        return credito
    }
    
    fun actualizarCredito(credito: Credito): Int {
        // Writes back every editable credit column of the row matching credito.id. id_cliente and
        // fecha_credito are not part of this update; the date changes only through
        // actualizarFecha.
        val values = ContentValues().apply {
            put(COL_CREDITO_DETALLE, credito.detalle)
            put(COL_CREDITO_VALOR_COMPRA, credito.valorCompra)
            put(COL_CREDITO_VALOR_VENTA, credito.valorVenta)
            put(COL_CREDITO_ABONO, credito.abono)
            put(COL_CREDITO_SALDO, credito.saldo)
            put(COL_CREDITO_ESTADO, credito.estado)
        }
        return db?.update(
            TABLE_CREDITOS, values,
            "$COL_CREDITO_ID = ?", arrayOf(credito.id.toString())
        ) ?: 0
    }
    
    /**
     * Stores nuevoAbono as the running total paid and keeps the credit whole, as agregarAbono
     * does: saldo is valor_venta less that total, and estado is "Pagado" once saldo reaches 0.
     */
    fun actualizarCreditoAbono(creditoId: Int, nuevoAbono: Double): Int {
        val credito = obtenerCreditoPorId(creditoId) ?: return 0
        // Example: valor_venta 150 with a running total of 60 gives saldo 90 and Pendiente, while
        // a total of 160 gives saldo -10, which still counts as Pagado. The total replaces the
        // stored abono rather than being added to it.
        val nuevoSaldo = credito.valorVenta - nuevoAbono
        return actualizarCredito(
            credito.copy(
                abono = nuevoAbono,
                saldo = nuevoSaldo,
                estado = if (nuevoSaldo <= 0) "Pagado" else "Pendiente"
            )
        )
    }

    fun actualizarFecha(creditoId: Int, fecha: String): Int {
        // fecha is stored as given. obtenerCreditosPorCliente sorts this column as a string, so
        // the value needs the yyyy-MM-dd HH:mm:ss layout the column default uses to keep its place
        // in that order.
        val values = ContentValues().apply {
            put(COL_CREDITO_FECHA, fecha)
        }
        return db?.update(
            TABLE_CREDITOS, values,
            "$COL_CREDITO_ID = ?", arrayOf(creditoId.toString())
        ) ?: 0
    }

    /**
     * Deletes the credit's abonos before the credit itself, so no payment rows remain pointing at
     * a missing credit. The returned count covers only the creditos row, and the creditos_creados
     * counter is not lowered.
     */
    fun eliminarCredito(id: Int): Int {
        // Primero eliminar los abonos relacionados
        db?.delete(TABLE_ABONOS, "$COL_ABONO_ID_CREDITO = ?", arrayOf(id.toString()))
        // Luego eliminar el crédito
        return db?.delete(TABLE_CREDITOS, "$COL_CREDITO_ID = ?", arrayOf(id.toString())) ?: 0
    }
    
    // Operaciones CRUD para Abonos
    fun agregarAbono(abono: Abono): Long {
        // Written in the same "yyyy-MM-dd HH:mm:ss" text form as CURRENT_TIMESTAMP, with ASCII
        // digits whatever the device locale. The BETWEEN range queries and the date ordering
        // compare these values as plain strings.
        val timeStamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        
        // idCredito, the amount and both balance snapshots are stored exactly as the caller passes
        // them. The row's date always comes from timeStamp above.
        val values = ContentValues().apply {
            put(COL_ABONO_ID_CREDITO, abono.idCredito)
            put(COL_ABONO_VALOR, abono.valorAbono)
            put(COL_ABONO_FECHA, timeStamp) // Usar siempre la hora actual
            put(COL_ABONO_SALDO_ANTERIOR, abono.saldoAnterior)
            put(COL_ABONO_SALDO_POSTERIOR, abono.saldoPosterior)
        }
        val resultado = db?.insert(TABLE_ABONOS, null, values) ?: -1
        
        // Actualizar el crédito con el nuevo abono
        if (resultado > 0) {
            // After a successful insert, the credit is read again and its totals are moved by the
            // payment. For example, abono 30 and saldo 100 with a payment of 40 become abono 70
            // and saldo 60. The new saldo comes from the stored credit, not from the payment's
            // saldoPosterior. If the credit no longer exists, the payment row stays and nothing
            // else changes, and the return value reports only the insert.
            val credito = obtenerCreditoPorId(abono.idCredito)
            credito?.let {
                val nuevoAbono = it.abono + abono.valorAbono
                val nuevoSaldo = it.saldo - abono.valorAbono
                // A saldo of 0 or below counts as Pagado, so an overpayment also closes the
                // credit.
                val nuevoEstado = if (nuevoSaldo <= 0) "Pagado" else "Pendiente"
                
                val creditoActualizado = it.copy(
                    abono = nuevoAbono,
                    saldo = nuevoSaldo,
                    estado = nuevoEstado
                )
                actualizarCredito(creditoActualizado)
            }
        }
        return resultado
    }
    
    fun obtenerAbonosPorCredito(idCredito: Int): List<Abono> {
        // Payments of one credit, newest first by the text of fecha_abono. The list is empty when
        // db is unset or nothing matches.
        val abonos = mutableListOf<Abono>()
        try {
            val cursor = db?.query(
                TABLE_ABONOS, null,
                "$COL_ABONO_ID_CREDITO = ?", arrayOf(idCredito.toString()),
                null, null, "$COL_ABONO_FECHA DESC"
            ) ?: return abonos

            cursor.use {
                if (it.moveToFirst()) {
                    do {
                        val id = it.getInt(it.getColumnIndexOrThrow(COL_ABONO_ID))
                        // The abono amount and balance columns are declared INTEGER and read with
                        // getInt, while the credit totals are REAL and read with getDouble.
                        val valorAbono = it.getInt(it.getColumnIndexOrThrow(COL_ABONO_VALOR))
                        val fechaAbono = it.getString(it.getColumnIndexOrThrow(COL_ABONO_FECHA))
                        val saldoAnterior = it.getInt(it.getColumnIndexOrThrow(COL_ABONO_SALDO_ANTERIOR))
                        val saldoPosterior = it.getInt(it.getColumnIndexOrThrow(COL_ABONO_SALDO_POSTERIOR))
                        
                        abonos.add(Abono(id, idCredito, valorAbono, fechaAbono, 
                                       saldoAnterior, saldoPosterior))
                    } while (it.moveToNext())
                }
            }
        } catch (e: Exception) {
            Log.e("DatabaseManager", "Error en obtenerAbonosPorCredito: ${e.message}")
        }
        return abonos
    }
    
    // Obtener número de clientes
    fun obtenerNumeroClientes(): Int {
        // Counts the client rows present now, so deletions lower it, unlike
        // obtenerClientesCreados.
        var cantidad = 0
        val cursor = db?.rawQuery("SELECT COUNT(*) FROM $TABLE_CLIENTES", null)
        cursor?.use {
            if (it.moveToFirst()) {
                cantidad = it.getInt(0)
            }
        }
        return cantidad
    }
    
    fun obtenerTodosLosCreditos(): List<Credito> {
        // Returns every credit with its client name. There is no ORDER BY, so the order is
        // whatever SQLite yields, and each credit triggers its own lookup on clientes, so the
        // query count grows with the number of credits. An exception ends the loop, and the
        // credits read so far are returned.
        val creditos = mutableListOf<Credito>()
        val query = "SELECT * FROM $TABLE_CREDITOS"
        try {
            val cursor = db?.rawQuery(query, null) ?: return creditos
            
            cursor.use {
                if (it.moveToFirst()) {
                    do {
                        val id = it.getInt(it.getColumnIndexOrThrow(COL_CREDITO_ID))
                        val idCliente = it.getInt(it.getColumnIndexOrThrow(COL_CREDITO_ID_CLIENTE))
                        val detalle = it.getString(it.getColumnIndexOrThrow(COL_CREDITO_DETALLE))
                        val valorCompra = it.getDouble(it.getColumnIndexOrThrow(COL_CREDITO_VALOR_COMPRA))
                        val valorVenta = it.getDouble(it.getColumnIndexOrThrow(COL_CREDITO_VALOR_VENTA))
                        val fechaCredito = it.getString(it.getColumnIndexOrThrow(COL_CREDITO_FECHA))
                        val abono = it.getDouble(it.getColumnIndexOrThrow(COL_CREDITO_ABONO))
                        val saldo = it.getDouble(it.getColumnIndexOrThrow(COL_CREDITO_SALDO))
                        val estado = it.getString(it.getColumnIndexOrThrow(COL_CREDITO_ESTADO))
                        
                        val credito = Credito(id, idCliente, detalle, valorCompra, valorVenta, 
                                           fechaCredito, abono, saldo, estado)
                        
                        // Obtener el nombre del cliente
                        db?.query(
                            TABLE_CLIENTES, arrayOf(COL_CLIENTE_NOMBRE),
                            "$COL_CLIENTE_ID = ?", arrayOf(idCliente.toString()),
                            null, null, null
                        )?.use { cursorCliente ->
                            if (cursorCliente.moveToFirst()) {
                                credito.nombreCliente = cursorCliente.getString(
                                    cursorCliente.getColumnIndexOrThrow(COL_CLIENTE_NOMBRE)
                                )
                            }
                        }
                        
                        creditos.add(credito)
                    } while (it.moveToNext())
                }
            }
        } catch (e: Exception) {
            Log.e("DatabaseManager", "Error en obtenerTodosLosCreditos: ${e.message}")
        }
        return creditos
    }
    
    fun obtenerTodosLosAbonos(): List<Abono> {
        // Every payment, in no set order and without credit or client data attached.
        val abonos = mutableListOf<Abono>()
        val query = "SELECT * FROM $TABLE_ABONOS"
        try {
            val cursor = db?.rawQuery(query, null) ?: return abonos
            
            cursor.use {
                if (it.moveToFirst()) {
                    do {
                        val id = it.getInt(it.getColumnIndexOrThrow(COL_ABONO_ID))
                        val idCredito = it.getInt(it.getColumnIndexOrThrow(COL_ABONO_ID_CREDITO))
                        val valorAbono = it.getInt(it.getColumnIndexOrThrow(COL_ABONO_VALOR))
                        val fechaAbono = it.getString(it.getColumnIndexOrThrow(COL_ABONO_FECHA))
                        val saldoAnterior = it.getInt(it.getColumnIndexOrThrow(COL_ABONO_SALDO_ANTERIOR))
                        val saldoPosterior = it.getInt(it.getColumnIndexOrThrow(COL_ABONO_SALDO_POSTERIOR))
                        
                        abonos.add(Abono(id, idCredito, valorAbono, fechaAbono, 
                                       saldoAnterior, saldoPosterior))
                    } while (it.moveToNext())
                }
            }
        } catch (e: Exception) {
            Log.e("DatabaseManager", "Error en obtenerTodosLosAbonos: ${e.message}")
        }
        return abonos
    }
    
    fun obtenerAbonosPorFecha(fechaDesde: String, fechaHasta: String): List<Abono> {
        val abonos = mutableListOf<Abono>()
        
        // Consulta básica sin joins
        val query = """SELECT * FROM $TABLE_ABONOS 
            WHERE $COL_ABONO_FECHA BETWEEN ? AND ? 
            ORDER BY $COL_ABONO_FECHA DESC"""
        
        try {
            // The day strings are widened to full-day bounds, from desde at 00:00:00 through hasta
            // at 23:59:59, so both end days are covered. BETWEEN is inclusive and compares text,
            // so this works when the inputs are yyyy-MM-dd and the stored dates use agregarAbono's
            // layout.
            val cursor = db?.rawQuery(query, arrayOf("$fechaDesde 00:00:00", "$fechaHasta 23:59:59")) ?: return abonos
            
            cursor.use {
                if (it.moveToFirst()) {
                    do {
                        val id = it.getInt(it.getColumnIndexOrThrow(COL_ABONO_ID))
                        val idCredito = it.getInt(it.getColumnIndexOrThrow(COL_ABONO_ID_CREDITO))
                        val valorAbono = it.getInt(it.getColumnIndexOrThrow(COL_ABONO_VALOR))
                        val fechaAbono = it.getString(it.getColumnIndexOrThrow(COL_ABONO_FECHA))
                        val saldoAnterior = it.getInt(it.getColumnIndexOrThrow(COL_ABONO_SALDO_ANTERIOR))
                        val saldoPosterior = it.getInt(it.getColumnIndexOrThrow(COL_ABONO_SALDO_POSTERIOR))
                        
                        abonos.add(Abono(id, idCredito, valorAbono, fechaAbono, 
                                       saldoAnterior, saldoPosterior))
                    } while (it.moveToNext())
                }
            }
        } catch (e: Exception) {
            Log.e("DatabaseManager", "Error en obtenerAbonosPorFecha: ${e.message}")
        }
        return abonos
    }
    
    fun obtenerAbonosPorFechaConDetalles(fechaDesde: String, fechaHasta: String): List<Abono> {
        // Same date range as obtenerAbonosPorFecha, but one joined query also attaches the
        // credit's detalle and valor_venta and the client's name and phone. The inner joins drop
        // any payment whose credit or client row no longer exists.
        val abonos = mutableListOf<Abono>()
        
        // Consulta con JOIN entre abonos, créditos y clientes
        val query = """
            SELECT a.*, c.detalle as credito_detalle, c.valor_venta, 
                   cl.nombre as cliente_nombre, cl.telefono as cliente_telefono
            FROM $TABLE_ABONOS a
            JOIN $TABLE_CREDITOS c ON a.$COL_ABONO_ID_CREDITO = c.$COL_CREDITO_ID
            JOIN $TABLE_CLIENTES cl ON c.$COL_CREDITO_ID_CLIENTE = cl.$COL_CLIENTE_ID
            WHERE a.$COL_ABONO_FECHA BETWEEN ? AND ? 
            ORDER BY a.$COL_ABONO_FECHA DESC
        """
        
        try {
            val cursor = db?.rawQuery(query, arrayOf("$fechaDesde 00:00:00", "$fechaHasta 23:59:59")) ?: return abonos
            
            cursor.use {
                // Because use is inline, this return exits the whole method with the empty list,
                // after the cursor is closed.
                if (!it.moveToFirst()) {
                    return abonos
                }
                
                do {
                    // Errors are caught per row, so one unreadable payment is logged and skipped
                    // while the rest are still collected.
                    try {
                        // a.* brings the abonos columns under their own names, including id. The
                        // aliases keep the credit's detalle and the client's nombre and telefono
                        // apart, so each lookup by name finds exactly one column.
                        val id = it.getInt(it.getColumnIndexOrThrow(COL_ABONO_ID))
                        val idCredito = it.getInt(it.getColumnIndexOrThrow(COL_ABONO_ID_CREDITO))
                        val valorAbono = it.getInt(it.getColumnIndexOrThrow(COL_ABONO_VALOR))
                        val fechaAbono = it.getString(it.getColumnIndexOrThrow(COL_ABONO_FECHA))
                        val saldoAnterior = it.getInt(it.getColumnIndexOrThrow(COL_ABONO_SALDO_ANTERIOR))
                        val saldoPosterior = it.getInt(it.getColumnIndexOrThrow(COL_ABONO_SALDO_POSTERIOR))
                        
                        // Extraer directamente los datos del crédito y cliente desde el cursor
                        val creditoDetalle = it.getString(it.getColumnIndexOrThrow("credito_detalle"))
                        val valorVenta = it.getDouble(it.getColumnIndexOrThrow("valor_venta"))
                        val clienteNombre = it.getString(it.getColumnIndexOrThrow("cliente_nombre"))
                        val clienteTelefono = it.getString(it.getColumnIndexOrThrow("cliente_telefono"))
                        
                        // telefonoCliente and valorVenta are set after construction because this
                        // constructor call does not take them.
                        val abono = Abono(id, idCredito, valorAbono, fechaAbono, 
                                       saldoAnterior, saldoPosterior,
                                       clienteNombre, creditoDetalle).apply {
                            this.telefonoCliente = clienteTelefono
                            this.valorVenta = valorVenta
                        }
                        
                        abonos.add(abono)
                    } catch (e: Exception) {
                        Log.e("DatabaseManager", "Error al procesar abono: ${e.message}")
                    }
                } while (it.moveToNext())
            }
        } catch (e: Exception) {
            Log.e("DatabaseManager", "Error en obtenerAbonosPorFechaConDetalles: ${e.message}")
        }
        return abonos
    }
}
