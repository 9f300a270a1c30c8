// Stand-in for the app runtime's number helpers (io.dcloud.uts), which no registry serves:
// JS number meaning over Kotlin's Int, Long and Double, with only the members this plug-in calls.
package io.dcloud.uts

import kotlin.math.abs
import kotlin.math.floor

/** Every JS number is a double: whole values come back as Int, or Long past Int's range, the rest as Double. */
internal fun jsNumber(value: Double): Number {
    if (floor(value) == value && abs(value) <= 9007199254740992.0) {
        return if (value >= Int.MIN_VALUE && value <= Int.MAX_VALUE) value.toInt() else value.toLong()
    }
    return value
}

/** JS ToInt32: truncated, then wrapped to 32 bits; NaN gives 0. */
internal fun Number.int32(): Int = toDouble().toLong().toInt()

operator fun Number.plus(other: Number): Number = jsNumber(toDouble() + other.toDouble())

operator fun Number.minus(other: Number): Number = jsNumber(toDouble() - other.toDouble())

operator fun Number.times(other: Number): Number = jsNumber(toDouble() * other.toDouble())

/** Divides in floating point, as JS does. */
operator fun Number.div(other: Number): Number = jsNumber(toDouble() / other.toDouble())

operator fun Number.rem(other: Number): Number = jsNumber(toDouble() % other.toDouble())

operator fun Number.inc(): Number = jsNumber(toDouble() + 1)

/** Compares across Int, Long and Double. A comparison with NaN reads as "less", so > and >= are false as in JS. */
operator fun Number.compareTo(other: Number): Int {
    val a = toDouble()
    val b = other.toDouble()
    // NaN < x and NaN <= x come out true here, where JS gives false for both.
    if (a.isNaN() || b.isNaN()) return -1
    return a.compareTo(b)
}

/**
 * Infinity counts as -1 here, so Infinity and 5 gives 5, where JS gives 0.
 */
infix fun Number.and(other: Number): Number = int32() and other.int32()

infix fun Number.or(other: Number): Number = int32() or other.int32()

infix fun Number.shl(other: Number): Number = int32() shl (other.int32() and 31)

infix fun Number.shr(other: Number): Number = int32() shr (other.int32() and 31)

/** Whole values print without ".0", as JS prints them. */
fun Number.toString(radix: Number): String {
    val value = toDouble()
    if (value.isNaN()) return "NaN"
    if (value.isInfinite()) return if (value > 0) "Infinity" else "-Infinity"
    if (floor(value) == value && abs(value) < 1e21) return java.lang.Long.toString(value.toLong(), radix.toInt())
    // Fractions ignore radix and print in Kotlin's form, so 0.5 in radix 2 gives "0.5", where JS
    // gives "0.1".
    return value.toString()
}

fun numberEquals(a: Number?, b: Number?): Boolean {
    if (a == null || b == null) return a == null && b == null
    return a.toDouble() == b.toDouble()
}

fun isNaN(value: Number): Boolean = value.toDouble().isNaN()

private val leadingNumber = Regex("^[+-]?(Infinity|(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?)")

/** Reads the leading number of the text, after white space; NaN when there is none. */
fun parseFloat(value: String): Number {
    val match = leadingNumber.find(value.trimStart()) ?: return Double.NaN
    val text = match.value
    if (text.endsWith("Infinity")) return if (text.startsWith("-")) Double.NEGATIVE_INFINITY else Double.POSITIVE_INFINITY
    return jsNumber(text.toDouble())
}

object Math {
    /** JS rounding: halves go up, so -2.5 gives -2. */
    fun round(value: Number): Number = jsNumber(floor(value.toDouble() + 0.5))
}
