// Stand-in for the uni-app x runtime (io.dcloud.uts), which the host app brings: the types the modules use.
package io.dcloud.uts

/** A JS array: a growable list. */
open class UTSArray<T>() : ArrayList<T>() {
    constructor(items: Collection<T>) : this() { addAll(items) }
}

/** Array literal. */
fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray(items.asList())

/** A JS Map; number keys compare by value, as in JS. */
open class Map<K, V>() {
    private val entries = LinkedHashMap<Any?, V>()

    /** Built from an array of [key, value] pairs. */
    @Suppress("UNCHECKED_CAST")
    constructor(pairs: List<*>) : this() {
        for (pair in pairs) {
            val p = pair as List<*>
            set(p[0] as K, p[1] as V)
        }
    }

    fun get(key: K): V? = entries[keyOf(key)]
    fun set(key: K, value: V): Map<K, V> { entries[keyOf(key)] = value; return this }

    private fun keyOf(key: Any?): Any? = if (key is Number) numberKey(key) else key
}

/** Base of the typed option and result objects. */
open class UTSObject

/** Base of the untyped objects that JS callers hand in. */
open class UTSJSONObject : UTSObject()

/** A JS function handed in by the host; [invoke] calls it. */
open class UTSCallback(private val function: (args: List<Any?>) -> Any?) {
    /** Free slot where a module keeps the Kotlin wrapper it made for this callback. */
    var fnJS: Any? = null

    fun invoke(vararg args: Any?): Any? = function(args.asList())
}

/** Marks a field that JSON conversion must not leave null. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER)
annotation class JsonNotNull

object console {
    fun log(vararg args: Any?) {
        println(args.joinToString(" ") { if (it is Throwable) it.toString() else "$it" })
    }
}

object Date {
    fun now(): Number = System.currentTimeMillis()
}

object Math {
    fun round(x: Number): Number = normalize(kotlin.math.floor(x.toDouble() + 0.5))
    fun floor(x: Number): Number = normalize(kotlin.math.floor(x.toDouble()))
    fun max(vararg values: Number): Number =
        values.reduce { a, b -> if (b.toDouble() > a.toDouble()) b else a }
}

/** Raw binary data of a fixed length. */
class ArrayBuffer(byteLength: Number) {
    internal val bytes = ByteArray(byteLength.toInt())
}

/** Unsigned byte view over an [ArrayBuffer]. */
class Uint8Array(private val buffer: ArrayBuffer) {
    val length: Number get() = buffer.bytes.size
    operator fun get(index: Number): Number = buffer.bytes[index.toInt()].toInt() and 0xFF
    operator fun set(index: Number, value: Number) { buffer.bytes[index.toInt()] = value.toInt().toByte() }
}
