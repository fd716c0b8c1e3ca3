package net.altania.taxdesk

import android.content.ContentValues
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature

import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import com.google.android.material.button.MaterialButton

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlin.concurrent.thread

class MainActivity : AppCompatActivity() {
    private lateinit var gate: View
    private lateinit var banner: TextView
    private lateinit var password: EditText
    private lateinit var confirm: EditText
    private lateinit var openButton: MaterialButton
    private lateinit var progress: ProgressBar
    private lateinit var status: TextView
    private lateinit var web: WebView
    private lateinit var dataDir: File
    /**
     * Blocks a second start while a worker runs; it is set and cleared only on the UI thread, true
     * before the worker starts and false when its result is posted back.
     */
    private var opening = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        gate = findViewById(R.id.gate)
        banner = findViewById(R.id.localBanner)
        password = findViewById(R.id.password)
        confirm = findViewById(R.id.confirm)
        openButton = findViewById(R.id.openButton)
        progress = findViewById(R.id.progress)
        status = findViewById(R.id.status)
        web = findViewById(R.id.web)
        dataDir = File(filesDir, "taxdesk")

        refreshGate()
        // Create mode is decided again at each click from the database file, so a file left by an
        // earlier attempt turns the call into an unlock.
        openButton.setOnClickListener { openBooks(!File(dataDir, "app.db").exists()) }
        configureWeb()
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back walks WebView history while the ledger is shown; otherwise the task goes to
                // the background instead of finishing, so the activity and the Python side keep
                // running.
                if (web.visibility == View.VISIBLE && web.canGoBack()) {
                    web.goBack()
                } else {
                    moveTaskToBack(true)
                }
            }
        })
    }

    private fun refreshGate() {
        val creating = !File(dataDir, "app.db").exists()
        confirm.visibility = if (creating) View.VISIBLE else View.GONE
        openButton.setText(if (creating) R.string.create_button else R.string.unlock_button)
    }

    private fun openBooks(creating: Boolean) {
        if (opening) return
        val pass = password.text?.toString().orEmpty()
        val confirmText = confirm.text?.toString().orEmpty()
        // Passwords under 8 characters are refused in both modes; the confirmation is compared
        // only when creating.
        if (pass.length < 8) {
            status.setText(R.string.password_short)
            return
        }
        if (creating && pass != confirmText) {
            status.setText(R.string.password_mismatch)
            return
        }
        opening = true
        openButton.isEnabled = false
        progress.visibility = View.VISIBLE
        status.setText(R.string.opening)
        // Both fields are cleared before the worker starts, so after a failed attempt the user
        // must type the password again.
        password.text.clear()
        confirm.text.clear()
        val root = dataDir.absolutePath
        thread(name = "taxdesk-open") {
            val result = try {
                // The interpreter is started at most once per process; later attempts reuse it.
                if (!Python.isStarted()) Python.start(AndroidPlatform(applicationContext))
                val module = Python.getInstance().getModule("phone_main")
                // The reply counts as success only if it starts with "ok " and a port follows; any
                // exception is turned into an "err " reply so the UI code handles both paths the
                // same way.
                module.callAttr("start", root, pass, creating).toString()
            } catch (e: Exception) {
                "err " + (e.message ?: getString(R.string.open_failed))
            }
            runOnUiThread {
                opening = false
                progress.visibility = View.GONE
                // The flag and spinner are reset before this check so the flag never stays set,
                // but no other view is touched once the activity is gone.
                if (isDestroyed) return@runOnUiThread
                if (result.startsWith("ok ")) {
                    // For example "ok 8765\n" gives the port "8765".
                    val port = result.removePrefix("ok ").trim()
                    showLedger(port)
                } else {
                    openButton.isEnabled = true
                    // Create or unlock mode is worked out again from app.db after the failed
                    // start.
                    refreshGate()
                    // For example "err bad password" shows "bad password"; a blank message falls
                    // back to the generic failure text.
                    status.text = result.removePrefix("err ").trim().ifBlank { getString(R.string.open_failed) }
                }
            }
        }
    }

    private fun showLedger(port: String) {
        gate.visibility = View.GONE
        banner.visibility = View.VISIBLE
        web.visibility = View.VISIBLE
        web.loadUrl("http://127.0.0.1:$port/")
    }

    private fun configureWeb() {
        // Send all non-local traffic to an unreachable proxy so the page stays offline
        if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            val rules = ProxyConfig.Builder()
                .addProxyRule("http://127.0.0.1:9")
                .addBypassRule("127.0.0.1")
                .addBypassRule("localhost")
                .build()
            // The executor runs the callback inline and the completion listener does nothing; the
            // override applies to every WebView in the process.
            ProxyController.getInstance().setProxyOverride(rules, { it.run() }) {}
        }
        // JavaScript, DOM storage, file and content access and caching are all turned off, so the
        // ledger page loads as plain HTML.
        web.settings.apply {
            javaScriptEnabled = false
            safeBrowsingEnabled = false
            allowFileAccess = false
            allowContentAccess = false
            domStorageEnabled = false
            cacheMode = WebSettings.LOAD_NO_CACHE
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportMultipleWindows(false)
        }
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView, request: WebResourceRequest
            ): Boolean {
                val host = request.url.host
                // Returning false lets the WebView load local pages itself; every other host,
                // including a null host for schemes without one, is handed to an outside app.
                if (host == "127.0.0.1" || host == "localhost") return false
                val intent = Intent(Intent.ACTION_VIEW, request.url)
                try {
                    startActivity(intent)
                } catch (_: Exception) {
                    Toast.makeText(this@MainActivity, R.string.link_failed, Toast.LENGTH_LONG).show()
                }
                // True is returned even when no app can open the link, so the WebView never leaves
                // the local page.
                return true
            }

            // Answer every non-local resource request with an empty body
            override fun shouldInterceptRequest(
                view: WebView, request: WebResourceRequest
            ): WebResourceResponse? {
                // Null lets the local server answer the request normally.
                return if (request.url.host == "127.0.0.1" || request.url.host == "localhost") null
                else WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
            }
        }
        // Only downloads from the loopback server are saved and other URLs are ignored. The copy
        // runs on its own thread because saveLocal does network I/O, and any failure shows the
        // generic failure toast.
        web.setDownloadListener { url, _, contentDisposition, mime, _ ->
            if (url == null || !(url.startsWith("http://127.0.0.1:") || url.startsWith("http://localhost:"))) return@setDownloadListener
            thread(name = "taxdesk-save") {
                try {
                    saveLocal(url, contentDisposition, mime)
                } catch (_: Exception) {
                    runOnUiThread {
                        Toast.makeText(this, R.string.open_failed, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    @Throws(IOException::class)
    internal fun saveLocal(url: String, contentDisposition: String?, mime: String?) {
        val connection = URL(url).openConnection() as HttpURLConnection
        // Redirects are not followed, so data is read only from the requested local URL.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        // The name comes from the header and URL given by the caller, not from the response.
        val name = fileName(url, contentDisposition, mime)
        val type = mime.orEmpty().ifBlank { "application/octet-stream" }
        try {
            // Reading the input stream sends the request; an HTTP error status throws here, before
            // any Downloads entry or file is created.
            connection.inputStream.use { input ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val values = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                        put(MediaStore.MediaColumns.MIME_TYPE, type)
                        // The entry stays hidden from other apps until the copy finishes and
                        // IS_PENDING is set back to 0; a failed copy deletes it.
                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                    }
                    val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                        ?: throw IllegalStateException("下载目录没有打开")
                    try {
                        (contentResolver.openOutputStream(uri) ?: throw IllegalStateException("下载目录没有打开"))
                            .use { output -> input.copyTo(output) }
                    } catch (e: Exception) {
                        // A partly written entry is removed before the error reaches the caller's
                        // toast.
                        contentResolver.delete(uri, null, null)
                        throw e
                    }
                    // Values are cleared so that this update changes only the pending flag.
                    values.clear()
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    contentResolver.update(uri, values, null, null)
                } else {
                    // Before Android 10 the file is written straight into the shared Downloads
                    // directory, and a file with the same name is overwritten.
                    val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    directory.mkdirs()
                    val file = File(directory, name)
                    try {
                        file.outputStream().use { output -> input.copyTo(output) }
                    } catch (e: Exception) {
                        file.delete()
                        throw e
                    }
                }
                runOnUiThread {
                    Toast.makeText(this, R.string.saved_local, Toast.LENGTH_LONG).show()
                }
            }
        } finally {
            // Runs on success and on failure, after use has closed the stream.
            connection.disconnect()
        }
    }

    private fun fileName(
        url: String, contentDisposition: String?, mime: String?
    ): String {
        // Takes the text after the first filename= and trims quotes, spaces and semicolons from
        // both ends, so attachment; filename="book.xlsx" gives book.xlsx; any parameters after the
        // name stay in.
        val named = contentDisposition?.substringAfter("filename=", "")?.trim('"', ' ', ';')
        // The last path segment without its query, so /export/book.xlsx?x=1 gives book.xlsx.
        val fallback = url.substringAfterLast('/').substringBefore('?')
        val name = named.takeUnless { it.isNullOrBlank() } ?: fallback.ifBlank { "导出" }
        // Any character that is not a Han ideograph, ASCII letter, digit, dot, underscore or
        // hyphen becomes an underscore, so a b:c.xlsx becomes a_b_c.xlsx, and the result is cut to
        // 80 characters.
        return name.replace(Regex("[^\\p{IsHan}A-Za-z0-9._-]"), "_")
            .take(80).ifBlank {
                if (mime.orEmpty().contains("sheet")) "导出.xlsx" else "导出.bin"
            }
    }

    override fun onDestroy() {
        // Stop is requested only when the activity is really finishing, not on a configuration
        // change, and only if the interpreter was started; it runs on its own thread and its
        // errors are ignored.
        if (isFinishing && Python.isStarted()) {
            thread(name = "taxdesk-stop") {
                try {
                    Python.getInstance().getModule("phone_main").callAttr("stop")
                } catch (_: Exception) {
                }
            }
        }
        super.onDestroy()
    }
}
