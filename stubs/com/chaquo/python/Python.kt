// Stand-in for the members of Chaquopy's Python and PyObject that TaxDesk calls. Chaquopy's runtime loads
// native Android libraries that can't run on this JVM; this one hands the Python code on to GraalPy, and
// gives it Chaquopy's `from java import jclass`, with Java exceptions raised as Python Exceptions.
package com.chaquo.python

import com.chaquo.python.android.AndroidPlatform
import org.graalvm.polyglot.Context
import org.graalvm.polyglot.Value

private const val JAVA_MODULE = """
import java

class JavaException(Exception):
    def __init__(self, error):
        super().__init__(error.toString())
        self.error = error

    def __getattr__(self, name):
        return getattr(self.error, name)

class JavaClass:
    def __init__(self, cls):
        self.cls = cls

    def __getattr__(self, name):
        member = getattr(self.cls, name)
        if not callable(member):
            return member
        def call(*args):
            try:
                return member(*args)
            except BaseException as e:
                if java.instanceof(e, java.type("java.lang.Throwable")):
                    raise JavaException(e) from None
                raise
        return call

java.jclass = lambda name: JavaClass(java.type(name))
"""

class Python private constructor(private val context: Context) {
    fun getModule(name: String) = PyObject(context.eval("python", "__import__").execute(name))

    companion object {
        private var instance: Python? = null

        @JvmStatic
        @Synchronized
        fun isStarted() = instance != null

        @JvmStatic
        @Synchronized
        fun start(platform: AndroidPlatform) {
            check(instance == null) { "Python already started" }
            val context = Context.newBuilder("python")
                .allowAllAccess(true)
                .hostClassLoader(Python::class.java.classLoader)
                .option("engine.WarnInterpreterOnly", "false")
                .option("python.PythonPath", platform.path)
                .option("python.PosixModuleBackend", "native")
                .build()
            context.eval("python", JAVA_MODULE)
            instance = Python(context)
        }

        @JvmStatic
        @Synchronized
        fun getInstance(): Python = checkNotNull(instance) { "Python is not started" }
    }
}

class PyObject internal constructor(private val value: Value) {
    fun callAttr(name: String, vararg args: Any?) = PyObject(value.invokeMember(name, *args))

    /** Python's str() of the object, as Chaquopy gives it. */
    override fun toString(): String = if (value.isString) value.asString() else value.toString()
}
