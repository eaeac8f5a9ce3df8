// Stand-in for the uni-app x runtime (io.dcloud.uts), which the host app brings: JS number rules on Kotlin Numbers.
// Integral operands stay integral for + - * and the bit operations; `/` divides as floating point.
package io.dcloud.uts

private fun Number.isIntegral() = this is Int || this is Long || this is Short || this is Byte

/** Gives an Int where the value fits, else a Long, for integral results. */
private fun integral(v: Long): Number = if (v in Int.MIN_VALUE..Int.MAX_VALUE) v.toInt() else v

/** A whole double stays a double in arithmetic; this is only for results of round/floor. */
internal fun normalize(d: Double): Number =
    if (d == kotlin.math.floor(d) && d >= Long.MIN_VALUE && d <= Long.MAX_VALUE) integral(d.toLong()) else d

/** Map keys: 3 and 3.0 are the same JS number. */
internal fun numberKey(n: Number): Number = if (n.isIntegral()) integral(n.toLong()) else normalize(n.toDouble())

operator fun Number.plus(other: Number): Number =
    if (isIntegral() && other.isIntegral()) integral(toLong() + other.toLong()) else toDouble() + other.toDouble()

operator fun Number.minus(other: Number): Number =
    if (isIntegral() && other.isIntegral()) integral(toLong() - other.toLong()) else toDouble() - other.toDouble()

operator fun Number.times(other: Number): Number =
    if (isIntegral() && other.isIntegral()) integral(toLong() * other.toLong()) else toDouble() * other.toDouble()

operator fun Number.div(other: Number): Number = toDouble() / other.toDouble()

operator fun Number.compareTo(other: Number): Int =
    if (isIntegral() && other.isIntegral()) toLong().compareTo(other.toLong()) else toDouble().compareTo(other.toDouble())

/** JS `&`: on 32-bit integers. */
infix fun Number.and(other: Number): Number = toLong().toInt() and other.toLong().toInt()

/** JS `>>`: arithmetic shift of a 32-bit integer. */
infix fun Number.shr(other: Number): Number = toLong().toInt() shr (other.toInt() and 31)

fun Number.toString(radix: Number): String =
    if (isIntegral() || toDouble() == kotlin.math.floor(toDouble())) java.lang.Long.toString(toLong(), radix.toInt()) else toDouble().toString()

/** JS `String.prototype.replace` with a string pattern: only the first match. */
fun String.replace(searchValue: String, replaceValue: String): String {
    val at = indexOf(searchValue)
    return if (at < 0) this else substring(0, at) + replaceValue + substring(at + searchValue.length)
}
