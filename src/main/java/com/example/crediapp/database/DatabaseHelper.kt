/*
 * Defines the SQLite schema for clients, credits and payments (abonos), and rebuilds it when the
 * stored version is older. SQLiteOpenHelper calls onCreate when no database file exists and
 * onUpgrade when the stored version is below DATABASE_VERSION. The companion constants are the
 * table and column names that other code uses to build queries. Credits point to clients and
 * payments point to credits, so tables are created in that order and dropped in reverse.
 */
package com.example.crediapp.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "crediapp.db"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs. Any
         * stored version from 1 to 3 takes the drop-and-recreate path below.
         */
        private const val DATABASE_VERSION = 4

        // Nombres de tablas
        const val TABLE_CLIENTES = "clientes"
        const val TABLE_CREDITOS = "creditos"
        const val TABLE_ABONOS = "abonos"

        // Columnas - Clientes
        const val CLIENTE_ID = "id"
        const val CLIENTE_NOMBRE = "nombre"
        const val CLIENTE_TELEFONO = "telefono"
        const val CLIENTE_DETALLE = "detalle"
        const val CLIENTE_DIRECCION = "direccion"

        // Columnas - Créditos
        const val CREDITO_ID = "id"
        /**
         * Column names are unique only within a table: CREDITO_ID and CLIENTE_ID are both "id",
         * and fecha_abono appears in both creditos and abonos.
         */
        const val CREDITO_CLIENTE_ID = "id_cliente"
        const val CREDITO_DETALLE = "detalle"
        const val CREDITO_VALOR_COMPRA = "valor_compra"
        const val CREDITO_VALOR_VENTA = "valor_venta"
        const val CREDITO_ABONO = "abono"
        const val CREDITO_SALDO = "saldo"
        const val CREDITO_ESTADO = "estado"
        const val CREDITO_FECHA_ABONO = "fecha_abono"
        const val CREDITO_FECHA_CREDITO = "fecha_credito"

        // Columnas - Abonos
        const val ABONO_ID = "id_abono"
        const val ABONO_CREDITO_ID = "id_credito"
        const val ABONO_VALOR = "valor_abono"
        const val ABONO_SALDO_ANTERIOR = "saldo_anterior"
        const val ABONO_SALDO_POSTERIOR = "saldo_posterior"
        const val ABONO_FECHA = "fecha_abono"
    }

    override fun onCreate(db: SQLiteDatabase) {
        val createTableClientes = """
            CREATE TABLE $TABLE_CLIENTES (
                $CLIENTE_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $CLIENTE_NOMBRE TEXT NOT NULL,
                $CLIENTE_TELEFONO TEXT,
                $CLIENTE_DETALLE TEXT,
                $CLIENTE_DIRECCION TEXT
            )
        """.trimIndent()

        // SQLite gives DECIMAL(10,2) numeric affinity without enforcing two decimals. A row
        // inserted without estado, abono or fecha_credito gets 'Pendiente', 0.0 and the current
        // UTC timestamp.
        val createTableCreditos = """
            CREATE TABLE $TABLE_CREDITOS (
                $CREDITO_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $CREDITO_CLIENTE_ID INTEGER,
                $CREDITO_DETALLE TEXT,
                $CREDITO_VALOR_COMPRA DECIMAL(10,2),
                $CREDITO_VALOR_VENTA DECIMAL(10,2),
                $CREDITO_ABONO DECIMAL(10,2) DEFAULT 0.0,
                $CREDITO_SALDO DECIMAL(10,2),
                $CREDITO_ESTADO TEXT DEFAULT 'Pendiente',
                $CREDITO_FECHA_ABONO DATETIME,
                $CREDITO_FECHA_CREDITO TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
                FOREIGN KEY($CREDITO_CLIENTE_ID) REFERENCES $TABLE_CLIENTES($CLIENTE_ID)
            )
        """.trimIndent()

        // Payment amounts and the balances before and after them are INTEGER columns, unlike the
        // DECIMAL credit columns, matching the Int fields of Abono.
        val createTableAbonos = """
            CREATE TABLE $TABLE_ABONOS (
                $ABONO_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $ABONO_CREDITO_ID INTEGER,
                $ABONO_VALOR INTEGER,
                $ABONO_SALDO_ANTERIOR INTEGER,
                $ABONO_SALDO_POSTERIOR INTEGER,
                $ABONO_FECHA TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
                FOREIGN KEY($ABONO_CREDITO_ID) REFERENCES $TABLE_CREDITOS($CREDITO_ID)
            )
        """.trimIndent()

        // Executed clients, then credits, then payments, following the chain of references.
        db.execSQL(createTableClientes)
        db.execSQL(createTableCreditos)
        db.execSQL(createTableAbonos)

        Log.d("DatabaseHelper", "Base de datos creada correctamente")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Log.d("DatabaseHelper", "Actualizando base de datos de versión $oldVersion a $newVersion")

        // For example, a move from version 3 to 4 deletes every credit and payment row but keeps
        // clients. A database already at 4 skips this block, so a later version needs its own
        // branch.
        if (oldVersion < 4) {
            try {
                // Eliminar tablas de abonos y créditos y recrearlas
                db.execSQL("DROP TABLE IF EXISTS $TABLE_ABONOS")
                // Payments go first because their rows reference credits.
                db.execSQL("DROP TABLE IF EXISTS $TABLE_CREDITOS")

                // Recrear tablas
                db.execSQL("""
                    CREATE TABLE $TABLE_CREDITOS (
                        $CREDITO_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                        $CREDITO_CLIENTE_ID INTEGER,
                        $CREDITO_DETALLE TEXT,
                        $CREDITO_VALOR_COMPRA DECIMAL(10,2),
                        $CREDITO_VALOR_VENTA DECIMAL(10,2),
                        $CREDITO_ABONO DECIMAL(10,2) DEFAULT 0.0,
                        $CREDITO_SALDO DECIMAL(10,2),
                        $CREDITO_ESTADO TEXT DEFAULT 'Pendiente',
                        $CREDITO_FECHA_ABONO DATETIME,
                        $CREDITO_FECHA_CREDITO TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
                        FOREIGN KEY($CREDITO_CLIENTE_ID) REFERENCES $TABLE_CLIENTES($CLIENTE_ID)
                    )
                """.trimIndent())

                db.execSQL("""
                    CREATE TABLE $TABLE_ABONOS (
                        $ABONO_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                        $ABONO_CREDITO_ID INTEGER,
                        $ABONO_VALOR INTEGER,
                        $ABONO_SALDO_ANTERIOR INTEGER,
                        $ABONO_SALDO_POSTERIOR INTEGER,
                        $ABONO_FECHA TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
                        FOREIGN KEY($ABONO_CREDITO_ID) REFERENCES $TABLE_CREDITOS($CREDITO_ID)
                    )
                """.trimIndent())

                Log.d("DatabaseHelper", "Tablas de créditos y abonos recreadas correctamente")

            } catch (e: Exception) {
                // The fallback also drops clients, so every stored row is lost. An exception
                // thrown here is not caught and leaves onUpgrade.
                Log.e("DatabaseHelper", "Error al recrear tablas: ${e.message}")

                // Si falla, recrear toda la base de datos
                db.execSQL("DROP TABLE IF EXISTS $TABLE_ABONOS")
                db.execSQL("DROP TABLE IF EXISTS $TABLE_CREDITOS")
                db.execSQL("DROP TABLE IF EXISTS $TABLE_CLIENTES")
                // Rebuilding through onCreate leaves the same schema that a fresh install gets.
                onCreate(db)
            }
        }
    }
}
