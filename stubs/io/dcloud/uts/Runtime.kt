// Stand-in for the app runtime's core API (io.dcloud.uts), which no registry serves: JS objects,
// strings, timers, JSON (handed on to Android's org.json), callbacks, the JS bridge and the console,
// with only the members this plug-in calls.
package io.dcloud.uts

import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

annotation class JsonNotNull

open class UTSObject

open class UTSError(message: String? = null) : Exception(message)

/** A JS object: string keys in insertion order. */
open class UTSJSONObject {
    private val fields = LinkedHashMap<String, Any?>()

    operator fun get(key: String): Any? = fields[key]

    operator fun set(key: String, value: Any?) {
        fields[key] = value
    }

    fun toMap(): kotlin.collections.Map<String, Any?> = LinkedHashMap(fields)
}

/** A JS function handed in by the runtime. */
open class UTSCallback(private val body: (args: Array<out Any?>) -> Any?) {
    open var fnJS: Any? = null

    open fun invoke(vararg args: Any?): Any? = body(args)
}

object UTSBridge {
    private val instances = HashMap<Int, Any>()
    private var nextHandle = 0

    /** Keeps the instance under a new handle, by which the runtime's JS side calls it. */
    fun registerJavaScriptClassInstance(instance: Any): Int {
        nextHandle += 1
        instances[nextHandle] = instance
        return nextHandle
    }

    fun getJavaScriptClassInstance(handle: Int): Any? = instances[handle]
}

object UTSAndroid {
    fun `typeof`(value: Any?): String = when (value) {
        null -> "object"
        is Number -> "number"
        is String -> "string"
        is Boolean -> "boolean"
        is Function<*> -> "function"
        else -> "object"
    }
}

object console {
    fun log(vararg args: Any?) {
        Log.i("console", args.joinToString(" "))
    }
}

open class Date {
    companion object {
        fun now(): Number = System.currentTimeMillis()
    }
}

fun String.charAt(index: Number): String {
    val i = index.toInt()
    return if (i in indices) this[i].toString() else ""
}

fun String.charCodeAt(index: Number): Number? {
    val i = index.toInt()
    return if (i in indices) this[i].code else null
}

fun String.Companion.fromCharCode(vararg codes: Number): String = codes.joinToString("") { (it.int32() and 0xffff).toChar().toString() }

fun String.toLowerCase(): String = lowercase()

private val timerHandler by lazy { Handler(Looper.getMainLooper()) }
private val timers = HashMap<Int, Runnable>()
private var nextTimer = 0

/** Runs the callback once on the main looper after ms; returns the timer's id. */
fun setTimeout(callback: () -> Unit, ms: Number): Number {
    nextTimer += 1
    val timer = nextTimer
    val task = Runnable {
        timers.remove(timer)
        callback()
    }
    timers[timer] = task
    timerHandler.postDelayed(task, maxOf(0L, ms.toLong()))
    return timer
}

fun clearTimeout(timer: Number?) {
    if (timer == null) return
    val task = timers.remove(timer.int32()) ?: return
    timerHandler.removeCallbacks(task)
}

object JSON {
    /** Parses JSON text: objects as UTSJSONObject, arrays as UTSArray; throws on text that is not JSON. */
    fun parse(text: String): Any? {
        val trimmed = text.trim()
        val first = trimmed.firstOrNull() ?: throw UTSError("Unexpected end of JSON input")
        // Only the first value is read and org.json's leniency stays, so "1 2" gives 1 and {a:1}
        // gives an object, where JS JSON.parse throws on both.
        val value = JSONTokener(trimmed).nextValue()
        // org.json reads a bare word as a string: JS does not.
        val fits = when (first) {
            '{', '[', '"' -> true
            't', 'f', 'n' -> value is Boolean || value == JSONObject.NULL
            '-', in '0'..'9' -> value is Number
            else -> false
        }
        if (!fits) throw UTSError("Unexpected token in JSON: " + trimmed)
        return fromJson(value)
    }

    fun stringify(value: Any?): String? {
        // A NaN or infinite number, alone or inside an object or array, throws JSONException here,
        // where JS JSON.stringify writes "null".
        return when (val json = toJson(value)) {
            is String -> JSONObject.quote(json)
            is Number -> JSONObject.numberToString(json)
            else -> json.toString()
        }
    }

    private fun fromJson(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> {
            val result = UTSJSONObject()
            value.keys().forEach { result[it] = fromJson(value.get(it)) }
            result
        }
        is JSONArray -> {
            val result = UTSArray<Any?>()
            for (i in 0 until value.length()) result.push(fromJson(value.get(i)))
            result
        }
        else -> value
    }

    private fun toJson(value: Any?): Any? = when (value) {
        null -> JSONObject.NULL
        is UTSJSONObject -> toJson(value.toMap())
        is kotlin.collections.Map<*, *> -> {
            val result = JSONObject()
            value.forEach { (key, item) -> result.put(key.toString(), toJson(item)) }
            result
        }
        is Collection<*> -> {
            val result = JSONArray()
            value.forEach { result.put(toJson(it)) }
            result
        }
        is Number -> jsNumber(value.toDouble())
        else -> value
    }
}
