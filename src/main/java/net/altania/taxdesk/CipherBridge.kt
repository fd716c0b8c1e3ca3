package net.altania.taxdesk

import android.database.Cursor
import android.util.Base64
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.JvmStatic
import net.zetetic.database.sqlcipher.SQLiteConnection
import net.zetetic.database.sqlcipher.SQLiteDatabase
import net.zetetic.database.sqlcipher.SQLiteDatabaseHook
import net.zetetic.database.sqlcipher.SQLiteStatement
import org.json.JSONArray
import org.json.JSONObject

// SQLCipher 数据库桥: 以句柄管理已打开的加密库, 执行带参 SQL, 结果以 JSON 字符串返回.
object CipherBridge {

    /**
     * Loads the native sqlcipher library when the object is first used, before any open can run.
     */
    init {
        System.loadLibrary("sqlcipher")
    }

    /**
     * Handles start at 1, and getAndIncrement gives each open a distinct id even under concurrent
     * calls.
     */
    private val nextHandle = AtomicLong(1)
    /**
     * An entry exists only between a successful open() and close().
     */
    private val databases = ConcurrentHashMap<Long, SQLiteDatabase>()

    /** 用明文口令打开. */
    @JvmStatic
    fun openPassphrase(path: String, passphrase: String): Long {
        val file = prepare(path)
        // 口令里的单引号要转义, 否则 PRAGMA key 的字符串字面量会提前结束.
        val safe = passphrase.replace("'", "''")
        // The file's absence is checked before opening, so open() knows whether it created the
        // file and may delete it on failure.
        return open(file, file.exists().not(), "PRAGMA key = '$safe'")
    }

    /** 用十六进制原始密钥打开. */
    @JvmStatic
    fun openRawKey(path: String, hexKey: String): Long {
        // Needs an even count of hex digits, e.g. 64 digits for a 32-byte key; a 63-digit string
        // is rejected before any file is touched.
        if (hexKey.length % 2 != 0 || !hexKey.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) {
            throw IllegalStateException("数据库没有打开")
        }
        val file = prepare(path)
        // x'..' 是 SQLCipher 的十六进制原始密钥语法, PRAGMA key 里必须双引号括住.
        // 引号注入面已由上面 all{} 的十六进制白名单守住.
        return open(file, file.exists().not(), "PRAGMA key = \"x'" + hexKey + "'\"")
    }

    /** 执行带参 SQL, 参数是 JSON 数组, 每项形如 {"t": 类型, "v": 值}. */
    @JvmStatic
    fun exec(handle: Long, sql: String, argsJson: String): String {
        // Unknown or closed handles fail here, before argument parsing.
        val db = databases[handle] ?: throw IllegalStateException("数据库没有打开")
        val args = parseArgs(argsJson)
        // Keeps only the leading letters, so "  select * from t" gives SELECT; text starting with
        // a comment or "(" gives an empty head and falls to execSQL.
        val head = sql.trimStart().takeWhile { it.isLetter() }.uppercase()
        // Locking on the database serializes calls per handle while other handles run in parallel.
        return synchronized(db) {
            when {
                head == "SELECT" ||
                    head == "WITH" ||
                    head == "VALUES" ||
                    (head == "PRAGMA" && !sql.contains("=")) -> query(db, sql, args)
                head == "INSERT" || head == "REPLACE" || head == "UPDATE" || head == "DELETE" ->
                    change(db, sql, args, head)
                else -> {
                    // Other statements return no rows; the result has empty cols and rows, null
                    // lastrowid and 0 changes.
                    if (args.isEmpty()) db.execSQL(sql) else db.execSQL(sql, args)
                    result(emptyList(), emptyList(), null, 0)
                }
            }
        }
    }

    @JvmStatic
    fun close(handle: Long) {
        // An unknown or already closed handle returns quietly, so close may be called twice.
        val db = databases.remove(handle) ?: return
        // Closing under the same lock waits for an exec already running on this database.
        synchronized(db) { db.close() }
    }

    private fun prepare(path: String): File {
        val file = File(path)
        // A bare file name has no parent and skips directory creation.
        file.parentFile?.mkdirs()
        return file
    }

    private fun open(file: File, created: Boolean, keySql: String): Long {
        var database: SQLiteDatabase? = null
        return try {
            // Keying happens in preKey, which runs on the connection before the library keys it; a
            // failure is rethrown with its message scrubbed so key text does not surface.
            val hook = object : SQLiteDatabaseHook {
                override fun preKey(connection: SQLiteConnection) {
                    try {
                        connection.executeForString(keySql, null, null)
                    } catch (e: Exception) {
                        throw IllegalStateException("数据库没有打开：${safeMessage(e)}")
                    }
                }

                override fun postKey(connection: SQLiteConnection) {}
            }
            val db = SQLiteDatabase.openOrCreateDatabase(file, ByteArray(0), null, null, hook)
                .also { database = it }
            // 连接自身报告的版本号, 确认确实是 SQLCipher 连接.
            val cipherVersion = scalar(db, "PRAGMA cipher_version")
            if (cipherVersion.isNullOrBlank()) throw IllegalStateException("当前数据库连接不是 SQLCipher")
            // A wrong key shows up here, since reading sqlite_master forces the first page to be
            // decrypted.
            scalar(db, "SELECT count(*) FROM sqlite_master")
            // Creating and dropping a scratch table proves writes work and makes a new file get
            // its first page, so assertEncrypted has bytes to inspect.
            db.execSQL("CREATE TABLE IF NOT EXISTS _taxdesk_probe(x INTEGER)")
            db.execSQL("DROP TABLE IF EXISTS _taxdesk_probe")
            assertEncrypted(file)
            // The handle is stored only after every check passes, so a failure leaves no map
            // entry.
            val handle = nextHandle.getAndIncrement()
            databases[handle] = db
            handle
        } catch (e: Exception) {
            // database is set as soon as openOrCreateDatabase returns, so a later failed check
            // still closes it.
            database?.close()
            // 本次新建的库打开失败时删掉, 不留空文件.
            if (created) SQLiteDatabase.deleteDatabase(file)
            // Every failure leaves as IllegalStateException carrying only the scrubbed message,
            // without the original cause.
            throw IllegalStateException(safeMessage(e))
        }
    }

    private fun safeMessage(exc: Exception): String {
        val scrubbed = (exc.message ?: "数据库没有打开")
            .replace(Regex("PRAGMA\\s+key\\s*=\\s*('[^']*'|\"x'[0-9a-fA-F]+'\")"), "PRAGMA key")
            .replace(Regex("[0-9a-fA-F]{32,}"), "…")
        // Keeps the first line, drops a leading IllegalStateException prefix, caps it at 120
        // characters and falls back to the default text if blank.
        return scrubbed.lineSequence().first().removePrefix("IllegalStateException: ").take(120)
            .ifBlank { "数据库没有打开" }
    }

    private fun assertEncrypted(file: File) {
        val header = ByteArray(16)
        // A file shorter than 16 bytes has no header to inspect and counts as unencrypted.
        if (file.length() < header.size) throw IllegalStateException("数据库没有加密")
        file.inputStream().use { if (it.read(header) < header.size) throw IllegalStateException("数据库没有加密") }
        // A plain SQLite file begins with this ASCII header, while a SQLCipher file starts with
        // its salt, so a match means the file is not encrypted.
        if (String(header, Charsets.US_ASCII).startsWith("SQLite format 3")) {
            throw IllegalStateException("数据库没有加密")
        }
    }

    /**
     * Returns the first column of the first row as text, or null when there are no rows.
     */
    private fun scalar(db: SQLiteDatabase, sql: String): String? =
        db.rawQuery(sql, null).use { if (!it.moveToFirst()) null else it.getString(0) }

    private fun query(db: SQLiteDatabase, sql: String, args: Array<Any?>): String {
        val cursor = if (args.isEmpty()) db.rawQuery(sql, null)
        else db.rawQuery(sql, args.copyOf())
        return cursor.use {
            // Column names come from the cursor even when no row matches, so an empty result still
            // lists its columns.
            val columns = (0 until it.columnCount).map { i -> it.getColumnName(i) }
            val rows = mutableListOf<List<Any?>>()
            while (it.moveToNext()) rows.add(readRow(it))
            result(columns, rows, null, 0)
        }
    }

    private fun change(db: SQLiteDatabase, sql: String, args: Array<Any?>, head: String): String {
        // INSERT/REPLACE 走 executeInsert 拿行号, UPDATE/DELETE 走 executeUpdateDelete 拿影响行数.
        val statement = db.compileStatement(sql)
        return statement.use {
            // Placeholders are 1-based, so the first JSON argument binds to ?1.
            args.forEachIndexed { index, value -> bind(it, index + 1, value) }
            if (head == "INSERT" || head == "REPLACE") {
                val rowId = it.executeInsert()
                // executeInsert gives -1 when no row was inserted, e.g. INSERT OR IGNORE on a
                // conflict; that becomes null lastrowid and 0 changes.
                val lastRowId = if (rowId >= 0) rowId else null
                result(emptyList(), emptyList(), lastRowId, if (lastRowId != null) 1 else 0)
            } else {
                val changes = it.executeUpdateDelete()
                result(emptyList(), emptyList(), null, changes)
            }
        }
    }

    private fun bind(statement: SQLiteStatement, index: Int, value: Any?) {
        // parseArgs yields only null, Long, Double, ByteArray or String; Int, Float and Boolean
        // widen (true binds 1) and any other type binds its toString text.
        when (value) {
            null -> statement.bindNull(index)
            is Long -> statement.bindLong(index, value)
            is Int -> statement.bindLong(index, value.toLong())
            is Double -> statement.bindDouble(index, value)
            is Float -> statement.bindDouble(index, value.toDouble())
            is ByteArray -> statement.bindBlob(index, value)
            is Boolean -> statement.bindLong(index, if (value) 1L else 0L)
            else -> statement.bindString(index, value.toString())
        }
    }

    private fun readRow(cursor: Cursor): List<Any?> {
        return (0 until cursor.columnCount).map { index ->
            when (cursor.getType(index)) {
                Cursor.FIELD_TYPE_NULL -> null
                Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
                Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index)
                Cursor.FIELD_TYPE_BLOB -> cursor.getBlob(index)
                else -> cursor.getString(index)
            }
        }
    }

    private fun result(
        cols: List<String>,
        rows: List<List<Any?>>,
        lastRowId: Long?,
        changes: Int,
    ): String {
        // lastrowid is written as JSON null rather than left out, because JSONObject.put with null
        // removes the key.
        val json = JSONObject()
        json.put("cols", JSONArray(cols))
        val jsonRows = JSONArray()
        rows.forEach { row ->
            val jsonRow = JSONArray()
            row.forEach { jsonRow.put(encode(it)) }
            jsonRows.put(jsonRow)
        }
        json.put("rows", jsonRows)
        if (lastRowId != null) json.put("lastrowid", lastRowId) else json.put("lastrowid", JSONObject.NULL)
        json.put("changes", changes)
        return json.toString()
    }

    // BLOB 编为 {"t":"b","v":"base64"} (NO_WRAP).
    private fun encode(value: Any?): Any? = when (value) {
        // Blobs get the tagged object that parseArgs reads back under type b, so bytes round-trip
        // through JSON.
        null -> JSONObject.NULL
        is ByteArray -> JSONObject()
            .put("t", "b")
            .put("v", Base64.encodeToString(value, Base64.NO_WRAP))
        is Long, is Int, is Double, is String -> value
        else -> value.toString()
    }

    private fun parseArgs(json: String): Array<Any?> {
        // Only a blank string or exactly [] skips parsing; "[ ]" still parses to an empty array.
        if (json.isBlank() || json == "[]") return emptyArray()
        val array = JSONArray(json)
        return Array(array.length()) { index ->
            val item = array.getJSONObject(index)
            // Tags are n null, i integer, f real, b base64 blob, and any other tag reads v as
            // text, e.g. {"t":"s","v":"abc"} gives "abc"; a missing t throws, as does a missing v
            // except for n.
            when (item.getString("t")) {
                "n" -> null
                "i" -> item.getLong("v")
                "f" -> item.getDouble("v")
                "b" -> Base64.decode(item.getString("v"), Base64.NO_WRAP)
                else -> item.getString("v")
            }
        }
    }
}
