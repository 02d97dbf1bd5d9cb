/*
 * Parses version strings into integer segments and orders them numerically, so feature version
 * bounds compare correctly whatever their segment count.
 */
package io.github.jalnotor.noantifeatures.features

/**
 * A comparable Minecraft version. Parses the leading numeric dot-segments and
 * ignores any suffix (`1.20.2-pre1` → [1, 20, 2]; `26.1.2` → [26, 1, 2]).
 * Missing segments are treated as `0`, so `1.20` == `1.20.0`.
 */
class McVersion private constructor(
    val raw: String,
    private val parts: List<Int>,
) : Comparable<McVersion> {
    override fun compareTo(other: McVersion): Int {
        val max = maxOf(parts.size, other.parts.size)
        for (i in 0 until max) {
            val l = parts.getOrElse(i) { 0 }
            val r = other.parts.getOrElse(i) { 0 }
            // Returns the raw segment difference, not -1, 0 or 1. For example, 1.20 against 1.19.1
            // returns 1 at index 1.
            if (l != r) return l - r
        }
        return 0
    }

    override fun equals(other: Any?): Boolean = other is McVersion && compareTo(other) == 0

    /**
     * Trailing zeros are dropped so that equal versions such as 1.20 and 1.20.0 share a hash code.
     */
    override fun hashCode(): Int = parts.dropLastWhile { it == 0 }.hashCode()

    override fun toString(): String = raw

    companion object {
        fun parse(raw: String): McVersion {
            // Only a leading run of digits and dots counts, so input starting with a non-digit
            // throws IllegalStateException. An oversized segment throws from toInt.
            val numeric = Regex("""^\d+(\.\d+)*""").find(raw.trim())?.value
                ?: error("Not a Minecraft version: $raw")
            return McVersion(raw, numeric.split('.').map { it.toInt() })
        }
    }
}
