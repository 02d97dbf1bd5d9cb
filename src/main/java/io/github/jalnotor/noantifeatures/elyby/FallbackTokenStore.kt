/*
 * Wraps two stores so that every primary call passes through attempt, which logs any Throwable and
 * yields null. A load falls through to the fallback when the primary throws or holds nothing, and
 * clear always reaches both stores.
 */
package io.github.jalnotor.noantifeatures.elyby

/** Keyring first, file when the keyring throws. */
internal class FallbackTokenStore(private val primary: TokenStore, private val fallback: TokenStore) : TokenStore {
    override fun load(): String? = attempt { primary.load() } ?: fallback.load()

    override fun save(token: String) {
        // The file copy is cleared only once the keyring has accepted the token.
        if (attempt { primary.save(token) } != null) attempt { fallback.clear() }
        else fallback.save(token)
    }

    override fun clear() {
        attempt { primary.clear() }
        fallback.clear()
    }

    /**
     * Null stands for a throw and for a block that returned null alike, so load cannot tell them
     * apart.
     */
    private fun <T> attempt(block: () -> T): T? =
        try { block() } catch (t: Throwable) { ElyHttp.LOGGER.warn("OS keyring access failed; using the token file", t); null }
}
