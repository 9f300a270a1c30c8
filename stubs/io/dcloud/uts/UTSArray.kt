// Stand-in for the app runtime's collections (io.dcloud.uts), which no registry serves:
// UTSArray, Uint8Array and Map with the JS members this plug-in calls.
package io.dcloud.uts

open class UTSArray<E> : ArrayList<E>() {
    open val length: Number
        get() = size

    operator fun get(index: Number): E = get(index.toInt())

    /** Appends the items and returns the new length. */
    fun push(vararg items: E): Number {
        items.forEach { add(it) }
        return size
    }

    /**
     * Items print with Kotlin's toString, so a nested array reads "[1, 2]" and a Double 1.0 reads
     * "1.0", where JS gives "1,2" and "1".
     */
    fun join(separator: String = ","): String = joinToString(separator) { it?.toString() ?: "" }
}

fun <E> utsArrayOf(vararg items: E): UTSArray<E> {
    val array = UTSArray<E>()
    array.push(*items)
    return array
}

fun <E> _uA(vararg items: E): UTSArray<E> = utsArrayOf(*items)

/** Byte values 0..255; each value is wrapped to a byte as JS does. */
open class Uint8Array(values: UTSArray<Number>) {
    private val bytes = IntArray(values.size) { values[it].int32() and 255 }

    val length: Number
        get() = bytes.size

    operator fun get(index: Number): Number = bytes[index.toInt()]
}

/** A JS Map: insertion order kept; an entry deleted during forEach before its turn is not visited. */
open class Map<K, V> {
    private val items = LinkedHashMap<K, V>()

    fun set(key: K, value: V): Map<K, V> {
        items[key] = value
        return this
    }

    fun delete(key: K): Boolean {
        val had = items.containsKey(key)
        items.remove(key)
        return had
    }

    fun clear() {
        items.clear()
    }

    fun forEach(callback: (value: V) -> Unit) {
        for ((key, value) in items.entries.toList()) {
            if (items.containsKey(key)) callback(value)
        }
    }
}
