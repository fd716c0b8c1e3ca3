/*
 * Checks CipherBridge end to end against files in a temporary folder. Books opened by passphrase
 * are written encrypted, and `exec` takes its bind arguments as a JSON array of typed values. It
 * answers with a JSON object of cols, rows, lastrowid and changes. A closed handle or a bad key is
 * refused with IllegalStateException. Each test reopens the same path to show what survived the
 * close.
 */
package net.altania.taxdesk

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CipherBridgeTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * The books subfolder does not exist yet, so the first open can only succeed if that missing
     * folder is made.
     */
    private fun path() = File(folder.root, "books/app.db")

    @Test
    fun passphraseBooksAreEncryptedAndExecReturnsTypedValues() {
        // The apostrophe in the passphrase has to come through intact: the later reopen with the
        // same string must read the rows back.
        var handle = CipherBridge.openPassphrase(path().path, "it's secret")
        CipherBridge.exec(handle, "CREATE TABLE t (i INTEGER, r REAL, s TEXT, n TEXT, b BLOB)", "[]")
        // Each argument is an object with a type tag t and value v: i integer, f float, s text, n
        // null with no v, and b a blob in Base64.
        val args = """[{"t":"i","v":7},{"t":"f","v":1.5},{"t":"s","v":"账"},{"t":"n"},{"t":"b","v":"AAE="}]"""
        val inserted = JSONObject(CipherBridge.exec(handle, "INSERT INTO t VALUES (?, ?, ?, ?, ?)", args))
        assertEquals(1L, inserted.getLong("lastrowid"))
        assertEquals(1, inserted.getInt("changes"))
        // An empty string is accepted for the arguments as well as "[]".
        CipherBridge.exec(handle, "PRAGMA user_version = 3", "")
        CipherBridge.close(handle)
        // A plain SQLite file begins with this header text, so its absence shows the pages were
        // encrypted; ISO-8859-1 maps every byte to one char, so reading cannot fail on decoding.
        assertFalse(String(path().readBytes(), Charsets.ISO_8859_1).startsWith("SQLite format 3"))

        handle = CipherBridge.openPassphrase(path().path, "it's secret")
        // Read back, numbers and text come out as plain JSON values and NULL as null, while the
        // blob is wrapped in the same typed object used to bind it; a SELECT reports lastrowid
        // null and changes 0.
        assertEquals(
            """{"cols":["i","r","s","n","b"],"rows":[[7,1.5,"账",null,{"t":"b","v":"AAE="}]],"lastrowid":null,"changes":0}""",
            CipherBridge.exec(handle, "SELECT * FROM t", "[]"),
        )
        // rows is a JSON array, so getString gives its JSON text.
        assertEquals("[[3]]", JSONObject(CipherBridge.exec(handle, "PRAGMA user_version", "")).getString("rows"))
        // Numbered parameters ?1 and ?2 take the array's items in order; unlike the INSERT, this
        // UPDATE reports lastrowid as null while changes counts the row.
        val updated = JSONObject(CipherBridge.exec(handle, "UPDATE t SET i = ?1 WHERE s = ?2", """[{"t":"i","v":8},{"t":"s","v":"账"}]"""))
        assertEquals(1, updated.getInt("changes"))
        assertTrue(updated.isNull("lastrowid"))
        assertEquals(1, JSONObject(CipherBridge.exec(handle, "DELETE FROM t", "")).getInt("changes"))
        CipherBridge.close(handle)
        // Once closed, the handle cannot be reused: exec throws instead of running.
        assertThrows(IllegalStateException::class.java) { CipherBridge.exec(handle, "SELECT 1", "") }
    }

    @Test
    fun badKeysAreRefused() {
        // Creating the books with one passphrase first makes the next open meet an existing
        // encrypted file.
        CipherBridge.close(CipherBridge.openPassphrase(path().path, "right password"))
        val wrong = assertThrows(IllegalStateException::class.java) { CipherBridge.openPassphrase(path().path, "wrong password") }
        // The error must not echo the passphrase that was tried, and the refused open must leave
        // the existing file in place.
        assertFalse(wrong.message!!.contains("wrong password"))
        assertTrue(path().exists())

        // An empty passphrase leaves the new file unencrypted: it is refused and deleted.
        val fresh = File(folder.root, "fresh.db")
        assertThrows(IllegalStateException::class.java) { CipherBridge.openPassphrase(fresh.path, "") }
        assertFalse(fresh.exists())

        val raw = File(folder.root, "raw.db").path
        // Raw keys are 64 hex digits; upper and lower case spell the same key, so both opens
        // succeed, while turning f into g, which is no hex digit, makes the open fail.
        CipherBridge.close(CipherBridge.openRawKey(raw, "0123456789abcdef".repeat(4)))
        CipherBridge.close(CipherBridge.openRawKey(raw, "0123456789ABCDEF".repeat(4)))
        assertThrows(IllegalStateException::class.java) { CipherBridge.openRawKey(raw, "0123456789abcdeg".repeat(4)) }
    }
}
