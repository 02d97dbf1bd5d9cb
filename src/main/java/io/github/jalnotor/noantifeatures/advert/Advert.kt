/*
 * One advertised server as a skin carries it. key names the server whatever its publish time, and
 * fingerprint holds everything a re-upload depends on, the publish time left out.
 */
package io.github.jalnotor.noantifeatures.advert

import java.util.Locale

/** A server advertised by [owner], published at [published] (Unix seconds). */
data class Advert(
    val address: String,
    val port: Int,
    val name: String,
    val motd: String,
    val version: String,
    val owner: String,
    val published: Long,
) {
    val hostAndPort: String get() = "$address:$port"

    /** The same server under any publish time, in any letter case. */
    val key: String get() = hostAndPort.lowercase(Locale.ROOT)

    val fingerprint: String get() = listOf(address, port, name, motd, version, owner).joinToString("\u001f")
}
