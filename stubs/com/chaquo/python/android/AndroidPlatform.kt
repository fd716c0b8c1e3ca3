// Stand-in for Chaquopy's AndroidPlatform: the app's Python modules are read from src/main/python, the
// folder Chaquopy packs them from, instead of the APK's assets.
package com.chaquo.python.android

import android.content.Context
import java.io.File

class AndroidPlatform(context: Context) {
    internal val path: String = File("src/main/python").absolutePath
}
