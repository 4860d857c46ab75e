// Stand-in for the members of React Native's bridge (com.facebook.react.bridge) that the modules
// call. The real maps and arrays are native code that can't load on the JVM; these keep their
// values in plain collections.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

class ReactApplicationContext(base: Context) : ContextWrapper(base)

interface NativeModule {
    fun getName(): String
}

@Suppress("UNUSED_PARAMETER")
abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

fun interface Callback {
    fun invoke(vararg args: Any?)
}

interface ReadableMap {
    fun hasKey(name: String): Boolean

    fun getInt(name: String): Int

    fun getString(name: String): String?
}

interface WritableMap : ReadableMap {
    fun putInt(key: String, value: Int)

    fun putString(key: String, value: String?)
}

class WritableNativeMap : WritableMap {
    private val values = HashMap<String, Any?>()

    override fun hasKey(name: String) = values.containsKey(name)

    override fun getInt(name: String) = (values[name] as Number).toInt()

    override fun getString(name: String) = values[name] as String?

    override fun putInt(key: String, value: Int) {
        values[key] = value
    }

    override fun putString(key: String, value: String?) {
        values[key] = value
    }
}

class WritableNativeArray : ArrayList<Any?>() {
    fun pushMap(map: ReadableMap?) {
        add(map)
    }
}
