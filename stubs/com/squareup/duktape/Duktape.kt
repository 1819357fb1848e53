// Stand-in for duktape-android (its AAR holds only native code): the same small API, with the
// JavaScript run by Rhino in interpreted mode.
package com.squareup.duktape

import java.io.Closeable
import org.mozilla.javascript.Context
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined
import org.mozilla.javascript.WrapFactory
import org.mozilla.javascript.Wrapper

class Duktape private constructor() : Closeable {
    // Java strings returned to scripts arrive as JS strings, not wrapped Java objects.
    private val wrapFactory = WrapFactory().apply { isJavaPrimitiveWrap = false }
    private var scope: Scriptable? = inContext { it.initStandardObjects() }

    fun <T> set(name: String, type: Class<T>, obj: T) {
        val scope = openScope()
        inContext { ScriptableObject.putProperty(scope, name, Context.javaToJS(obj, scope)) }
    }

    // Returns String, Double, Boolean or null (null and undefined); other results give null.
    fun evaluate(script: String): Any? {
        val scope = openScope()
        val result = inContext { it.evaluateString(scope, script, "script", 1, null) }
        return when (val value = if (result is Wrapper) result.unwrap() else result) {
            null, is Undefined -> null
            is CharSequence -> value.toString()
            is Number -> value.toDouble()
            is Boolean -> value
            else -> null
        }
    }

    override fun close() {
        scope = null
    }

    private fun openScope(): Scriptable = scope ?: throw IllegalStateException("Duktape is closed")

    // A context is entered per call, so the engine can be used from any thread.
    private fun <R> inContext(block: (Context) -> R): R {
        val cx = Context.enter()
        try {
            cx.optimizationLevel = -1
            cx.languageVersion = Context.VERSION_ES6
            cx.wrapFactory = wrapFactory
            return block(cx)
        } finally {
            Context.exit()
        }
    }

    companion object {
        @JvmStatic
        fun create(): Duktape = Duktape()
    }
}
