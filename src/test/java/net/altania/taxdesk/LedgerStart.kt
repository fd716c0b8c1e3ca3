package net.altania.taxdesk

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: runs TaxDesk in its host, Robolectric. MainActivity opens the books with the password
 * given as -Dpassword, and the ledger is served at the printed URL until the command is stopped.
 * Not part of the test run (see README).
 */
@RunWith(RobolectricTestRunner::class)
class LedgerStart {
    @Test
    fun serve() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.open(System.getProperty("password").orEmpty())
        println("TaxDesk: " + (activity.ledgerUrl ?: activity.findViewById<TextView>(R.id.status).text))
        if (activity.ledgerUrl != null) Thread.sleep(Long.MAX_VALUE)
    }
}

/** Runs the main looper until [done], as the app's UI thread would. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 120_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Types the password into the gate, taps its button and waits until the opening ends. */
fun MainActivity.open(pass: String, confirm: String = pass) {
    findViewById<EditText>(R.id.password).setText(pass)
    findViewById<EditText>(R.id.confirm).setText(confirm)
    findViewById<View>(R.id.openButton).performClick()
    waitFor { findViewById<View>(R.id.openButton).isEnabled || ledgerUrl != null }
}

val MainActivity.ledgerUrl: String? get() = shadowOf(findViewById<WebView>(R.id.web)).lastLoadedUrl
