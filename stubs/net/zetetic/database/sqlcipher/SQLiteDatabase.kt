// Stand-in for the members of SQLCipher for Android that TaxDesk calls (SQLiteDatabase, SQLiteConnection,
// SQLiteDatabaseHook, SQLiteStatement). SQLCipher for Android ships native Android libraries only; this
// stand-in does the same work on Debian's libsqlcipher (package libsqlcipher-dev) through JNA.
package net.zetetic.database.sqlcipher

import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteException
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference
import java.io.Closeable
import java.io.File

@Suppress("FunctionName")
private interface SQLite : Library {
    fun sqlite3_open_v2(path: String, db: PointerByReference, flags: Int, vfs: String?): Int
    fun sqlite3_close_v2(db: Pointer): Int
    fun sqlite3_errmsg(db: Pointer): String
    fun sqlite3_prepare_v2(db: Pointer, sql: String, bytes: Int, statement: PointerByReference, tail: Pointer?): Int
    fun sqlite3_step(statement: Pointer): Int
    fun sqlite3_finalize(statement: Pointer): Int
    fun sqlite3_bind_null(statement: Pointer, index: Int): Int
    fun sqlite3_bind_int64(statement: Pointer, index: Int, value: Long): Int
    fun sqlite3_bind_double(statement: Pointer, index: Int, value: Double): Int
    fun sqlite3_bind_text(statement: Pointer, index: Int, value: String, bytes: Int, destructor: Pointer): Int
    fun sqlite3_bind_blob(statement: Pointer, index: Int, value: ByteArray, bytes: Int, destructor: Pointer): Int
    fun sqlite3_column_count(statement: Pointer): Int
    fun sqlite3_column_name(statement: Pointer, index: Int): String
    fun sqlite3_column_type(statement: Pointer, index: Int): Int
    fun sqlite3_column_int64(statement: Pointer, index: Int): Long
    fun sqlite3_column_double(statement: Pointer, index: Int): Double
    fun sqlite3_column_text(statement: Pointer, index: Int): String?
    fun sqlite3_column_blob(statement: Pointer, index: Int): Pointer?
    fun sqlite3_column_bytes(statement: Pointer, index: Int): Int
    fun sqlite3_changes(db: Pointer): Int
    fun sqlite3_last_insert_rowid(db: Pointer): Long
}

private val sqlite = Native.load("sqlcipher", SQLite::class.java, mapOf(Library.OPTION_STRING_ENCODING to "UTF-8"))

/** SQLite copies a value bound with this destructor. */
private val TRANSIENT = Pointer.createConstant(-1L)

interface SQLiteDatabaseHook {
    fun preKey(connection: SQLiteConnection)
    fun postKey(connection: SQLiteConnection)
}

/**
 * executeForString ignores its cancellationSignal in this stub, while SQLCipher for Android can
 * cancel the query through it.
 */
class SQLiteConnection internal constructor(internal val db: Pointer) {
    /** The first column of the first row as text, or null when there is none. */
    fun executeForString(sql: String, bindArgs: Array<out Any?>?, cancellationSignal: Any?): String? =
        SQLiteStatement(db, sql).use { it.bindAll(bindArgs); it.rows().second.firstOrNull()?.firstOrNull()?.toString() }
}

class SQLiteDatabase private constructor(private val connection: SQLiteConnection) : Closeable {
    /** Values are bound by type, as SQLCipher's Object[] overload does. */
    fun rawQuery(sql: String, selectionArgs: Array<out Any?>?): Cursor {
        // Every row is read into a MatrixCursor before the cursor is returned, while SQLCipher for
        // Android returns a cursor that fills its window from the statement as it is read.
        val (names, rows) = compileStatement(sql).use { it.bindAll(selectionArgs); it.rows() }
        return MatrixCursor(names).apply { rows.forEach { addRow(it) } }
    }

    fun execSQL(sql: String, bindArgs: Array<out Any?>? = null) {
        compileStatement(sql).use { it.bindAll(bindArgs); it.rows() }
    }

    fun compileStatement(sql: String) = SQLiteStatement(connection.db, sql)

    override fun close() {
        sqlite.sqlite3_close_v2(connection.db)
    }

    companion object {
        /** TaxDesk passes an empty password: the key comes from the hook's PRAGMA key alone. */
        @JvmStatic
        fun openOrCreateDatabase(
            file: File, password: ByteArray, factory: Any?, errorHandler: Any?, hook: SQLiteDatabaseHook?,
        ): SQLiteDatabase {
            // The password, factory and errorHandler arguments are ignored in this stub; SQLCipher
            // for Android keys the database with a non-empty password, builds cursors through the
            // factory and reports corruption to the errorHandler.
            val ref = PointerByReference()
            // SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE
            val rc = sqlite.sqlite3_open_v2(file.path, ref, 0x6, null)
            val connection = SQLiteConnection(ref.value)
            val database = SQLiteDatabase(connection)
            try {
                if (rc != 0) throw SQLiteException(sqlite.sqlite3_errmsg(ref.value))
                hook?.preKey(connection)
                hook?.postKey(connection)
            } catch (e: Exception) {
                database.close()
                throw e
            }
            return database
        }

        /** Deletes the file with its journal and WAL files; true when anything was deleted. */
        @JvmStatic
        fun deleteDatabase(file: File): Boolean =
            listOf("", "-journal", "-shm", "-wal").map { File(file.path + it).delete() }.any { it }
    }
}

class SQLiteStatement internal constructor(private val db: Pointer, sql: String) : Closeable {
    private val statement: Pointer = PointerByReference().let { ref ->
        check(sqlite.sqlite3_prepare_v2(db, sql, -1, ref, null))
        ref.value ?: throw SQLiteException("no statement in: $sql")
    }

    fun bindNull(index: Int) = check(sqlite.sqlite3_bind_null(statement, index))
    fun bindLong(index: Int, value: Long) = check(sqlite.sqlite3_bind_int64(statement, index, value))
    fun bindDouble(index: Int, value: Double) = check(sqlite.sqlite3_bind_double(statement, index, value))
    fun bindString(index: Int, value: String) = check(sqlite.sqlite3_bind_text(statement, index, value, -1, TRANSIENT))
    fun bindBlob(index: Int, value: ByteArray) =
        check(sqlite.sqlite3_bind_blob(statement, index, value, value.size, TRANSIENT))

    internal fun bindAll(args: Array<out Any?>?) = args?.forEachIndexed { i, value ->
        when (value) {
            null -> bindNull(i + 1)
            is Double, is Float -> bindDouble(i + 1, (value as Number).toDouble())
            is Number -> bindLong(i + 1, value.toLong())
            is Boolean -> bindLong(i + 1, if (value) 1 else 0)
            is ByteArray -> bindBlob(i + 1, value)
            else -> bindString(i + 1, value.toString())
        }
    }

    /** Runs the statement to its end: the column names and every row. */
    internal fun rows(): Pair<Array<String>, List<Array<Any?>>> {
        val names = Array(sqlite.sqlite3_column_count(statement)) { sqlite.sqlite3_column_name(statement, it) }
        val rows = mutableListOf<Array<Any?>>()
        while (true) {
            when (val rc = sqlite.sqlite3_step(statement)) {
                100 -> rows.add(Array(names.size) { column(it) })
                101 -> return names to rows
                else -> check(rc)
            }
        }
    }

    private fun column(index: Int): Any? = when (sqlite.sqlite3_column_type(statement, index)) {
        1 -> sqlite.sqlite3_column_int64(statement, index)
        2 -> sqlite.sqlite3_column_double(statement, index)
        4 -> sqlite.sqlite3_column_blob(statement, index)
            ?.getByteArray(0, sqlite.sqlite3_column_bytes(statement, index)) ?: ByteArray(0)
        5 -> null
        else -> sqlite.sqlite3_column_text(statement, index)
    }

    /** The new row's id, or -1 when no row was inserted. */
    fun executeInsert(): Long {
        rows()
        return if (sqlite.sqlite3_changes(db) > 0) sqlite.sqlite3_last_insert_rowid(db) else -1
    }

    fun executeUpdateDelete(): Int {
        rows()
        return sqlite.sqlite3_changes(db)
    }

    override fun close() {
        sqlite.sqlite3_finalize(statement)
    }

    private fun check(rc: Int) {
        if (rc != 0) throw SQLiteException("${sqlite.sqlite3_errmsg(db)} (code $rc)")
    }
}
