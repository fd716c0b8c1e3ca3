package net.altania.taxdesk

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() runs the activity through create, start and resume, so the gate is laid out before a
     * test reads it.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun MainActivity.status() = findViewById<TextView>(R.id.status).text.toString()

    private fun MainActivity.web() = findViewById<WebView>(R.id.web)

    /** The status code and body of a GET, or of a POST of [form]. */
    private fun fetch(url: String, form: String? = null): Pair<Int, String> {
        // Setting doOutput and writing the body turns the request into a POST of the form.
        val connection = URL(url).openConnection() as HttpURLConnection
        if (form != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(form.toByteArray()) }
        }
        // HttpURLConnection throws from inputStream on a 4xx or 5xx status, so the body of a
        // refused form is read from errorStream instead.
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return connection.responseCode to stream.use { String(it.readBytes()) }
    }

    /**
     * A minimal main-frame GET, so the WebViewClient's hooks can be called directly without
     * loading a page.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun gateCreatesOrUnlocksAndRefusesBadPasswords() {
        val activity = launch().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.confirm).visibility)
        assertEquals(activity.getString(R.string.create_button), activity.findViewById<TextView>(R.id.openButton).text)
        // The two fields differ, so the create form must refuse them with password_mismatch.
        activity.open("correct horse", "correct hose")
        assertEquals(activity.getString(R.string.password_mismatch), activity.status())

        // An empty file at the books path is enough to make a new launch show the unlock form
        // without the confirm field.
        File(RuntimeEnvironment.getApplication().filesDir, "taxdesk").mkdirs()
        File(RuntimeEnvironment.getApplication().filesDir, "taxdesk/app.db").createNewFile()
        val unlocking = launch().get()
        assertEquals(View.GONE, unlocking.findViewById<View>(R.id.confirm).visibility)
        assertEquals(unlocking.getString(R.string.unlock_button), unlocking.findViewById<TextView>(R.id.openButton).text)
        // A short password gets password_short rather than an open error, even though the file is
        // empty.
        unlocking.open("short")
        assertEquals(unlocking.getString(R.string.password_short), unlocking.status())
    }

    @Test
    fun booksAreCreatedKeptStoppedAndUnlocked() {
        val controller = launch()
        val activity = controller.get()
        // The fields are filled by hand rather than through open, so that a second tap can be made
        // before any waiting.
        activity.findViewById<TextView>(R.id.password).text = "correct horse"
        activity.findViewById<TextView>(R.id.confirm).text = "correct horse"
        activity.findViewById<View>(R.id.openButton).performClick()
        // A second tap while opening is ignored: the emptied fields would otherwise be refused.
        activity.findViewById<View>(R.id.openButton).performClick()
        // Opening has not finished when the clicks return; it ends only as waitFor idles the main
        // looper.
        assertEquals(activity.getString(R.string.opening), activity.status())
        waitFor { activity.ledgerUrl != null }
        val url = activity.ledgerUrl!!
        // The ledger is served on the loopback address only, at whatever port was chosen.
        assertTrue(url, url.matches(Regex("http://127\\.0\\.0\\.1:\\d+/")))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.localBanner).visibility)

        // The page must then show 房租 and the amount 1200.5 written with two decimals as 1200.50.
        val (_, page) = fetch(url + "add", "day=2026-03-01&note=%E6%88%BF%E7%A7%9F&amount=1200.5")
        assertTrue(page, page.contains("房租") && page.contains("1200.50"))
        // The day is left out here and the entry is still added; the refused page below shows
        // 1200.25, which is 1200.5 plus -0.25.
        fetch(url + "add", "note=%E6%B0%B4%E8%B4%B9&amount=-0.25")
        val (emptyNote, refused) = fetch(url + "add", "note=&amount=3")
        // A refused form answers 400 with a page that carries the error text and still shows the
        // ledger.
        assertEquals(400, emptyNote)
        assertTrue(refused, refused.contains("摘要不能为空"))
        val (badAmount, refusedAmount) = fetch(url + "add", "note=x&amount=abc")
        assertEquals(400, badAmount)
        assertTrue(refusedAmount.contains("金额必须是数字") && refusedAmount.contains("1200.25"))

        activity.finish()
        // Destroying the activity must stop the server; waitFor keeps idling until a connection is
        // refused outright.
        controller.pause().stop().destroy()
        waitFor { runCatching { fetch(url) }.exceptionOrNull() is ConnectException }

        val unlocking = launch().get()
        assertEquals(View.GONE, unlocking.findViewById<View>(R.id.confirm).visibility)
        unlocking.open("wrong password")
        // A wrong password puts the open error into the status and leaves the gate enabled for
        // another try.
        assertTrue(unlocking.status(), unlocking.status().contains("file is encrypted"))
        assertTrue(unlocking.findViewById<View>(R.id.openButton).isEnabled)
        assertEquals(unlocking.getString(R.string.unlock_button), unlocking.findViewById<TextView>(R.id.openButton).text)
        unlocking.open("correct horse")
        assertTrue(fetch(unlocking.ledgerUrl!!).second.contains("房租"))
    }

    @Test
    fun exportIsSavedAndBackStaysInTheLedger() {
        val activity = launch().get()
        activity.open("correct horse")
        val url = activity.ledgerUrl!!
        fetch(url + "add", "note=rent&amount=7")
        // The server's Content-Disposition header is handed to the download listener, as the
        // WebView would do.
        val disposition = URL(url + "export.csv").openConnection().getHeaderField("Content-Disposition")
        val saved = ByteArrayOutputStream()
        val resolver = shadowOf(activity.contentResolver)
        // The stream is registered for the Uri the first Downloads insert is expected to get; the
        // failing stream later uses /2 for the second insert.
        resolver.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString() + "/1"), saved)
        val downloads = shadowOf(activity.web()).downloadListener
        downloads.onDownloadStart(url + "export.csv", "", disposition, "text/csv", 0)
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.saved_local) }
        assertEquals("taxdesk-ledger.csv", resolver.insertStatements.last().contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertTrue(saved.toString(), saved.toString().contains("rent,7.00"))
        // Of these two downloads, at most one may show a toast: the count stops at 2, the saved
        // message plus one open_failed.
        downloads.onDownloadStart("http://example.com/export.csv", "", null, "text/csv", 0)
        downloads.onDownloadStart(url + "missing.csv", "", null, "text/csv", 0)
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.open_failed) }
        assertEquals(2, ShadowToast.shownToastCount())
        // A copy that fails midway deletes its pending entry.
        val failing = Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString() + "/2")
        resolver.registerOutputStream(failing, object : OutputStream() {
            override fun write(b: Int) = throw IOException("disk full")
        })
        downloads.onDownloadStart(url + "export.csv", "", disposition, "text/csv", 0)
        // The wait is on the toast count, not on its text, since only the deletion of the pending
        // Uri is checked here.
        waitFor { ShadowToast.shownToastCount() == 3 }
        assertEquals(listOf(failing), resolver.deleteStatements.map { it.uri })

        // Back goes through the WebView's history while it has one; only without history does it
        // move the task to the back instead of finishing.
        shadowOf(activity.web()).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.web()).goBackInvocations)
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        shadowOf(activity.web()).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun webStaysOffline() {
        val activity = launch().get()
        val client = shadowOf(activity.web()).webViewClient
        // A null response lets the WebView load a loopback file itself, while any other host gets
        // an empty body, so the page cannot fetch remote files.
        assertNull(client.shouldInterceptRequest(activity.web(), request("http://127.0.0.1:8000/a.css")))
        assertEquals(-1, client.shouldInterceptRequest(activity.web(), request("https://example.com/a.css"))!!.data.read())

        // Loopback navigation stays in the WebView; other links are kept out of it and handed to
        // an ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(activity.web(), request("http://localhost:8000/")))
        assertTrue(client.shouldOverrideUrlLoading(activity.web(), request("https://example.com/")))
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.com/", started.action to started.dataString)
        // checkActivities(true) makes startActivity throw when nothing can handle the intent, so
        // the link_failed toast shows that this failure is caught.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        client.shouldOverrideUrlLoading(activity.web(), request("https://example.com/"))
        assertEquals(activity.getString(R.string.link_failed), ShadowToast.getTextOfLatestToast())
    }
}
