/*
 * Loads the native SQLCipher library once when the app process starts.
 */
package net.altania.taxdesk

import android.app.Application

class TaxApp : Application() {
    override fun onCreate() {
        super.onCreate()
        System.loadLibrary("sqlcipher")
    }
}
