/*
 * Stores the token as a char array under one fixed key in a SecretStore, and instances come only
 * from createOrNull. The first successful load is cached, and save and clear keep that cache in
 * step with the keyring. A keyring refusal in save is thrown rather than returned, so a wrapper
 * that catches exceptions can fall back to another store.
 */
package io.github.jalnotor.noantifeatures.elyby

import com.microsoft.credentialstorage.SecretStore
import com.microsoft.credentialstorage.StorageProvider
import com.microsoft.credentialstorage.model.StoredToken
import com.microsoft.credentialstorage.model.StoredTokenType

/** Keeps the refresh token in the OS keyring. */
class KeyringTokenStore private constructor(private val keyring: SecretStore<StoredToken>) : TokenStore {
    @Volatile
    private var cached: String? = null

    @Volatile
    private var loaded = false

    override fun load(): String? {
        if (!loaded) {
            // An empty stored value counts as no token; if the keyring throws here, loaded stays
            // false and the next load asks the keyring again.
            cached = keyring[KEY]?.let { String(it.value) }?.ifEmpty { null }
            loaded = true
        }
        return cached
    }

    @Synchronized
    override fun save(token: String) {
        // The old entry is removed before add, and the cache with it; if add is refused, the
        // exception leaves the keyring and the cache empty, so loads fall through to the file.
        keyring.delete(KEY)
        cached = null
        if (!keyring.add(KEY, StoredToken(token.toCharArray(), StoredTokenType.REFRESH))) {
            throw IllegalStateException("The OS keyring refused the token")
        }
        cached = token
        loaded = true
    }

    @Synchronized
    override fun clear() {
        keyring.delete(KEY)
        cached = null
        loaded = true
    }

    companion object {
        private const val KEY = "NoAntiFeatures ely.by refresh token"

        /** Null where no OS keyring is available. */
        @JvmStatic
        fun createOrNull(): KeyringTokenStore? =
            try {
                // A null from the provider passes through ?.let as null, which callers get the
                // same way as a thrown failure.
                StorageProvider.getTokenStorage(true, StorageProvider.SecureOption.REQUIRED)
                    ?.let(::KeyringTokenStore)
            } catch (t: Throwable) {
                // Errors as well as exceptions fall back to the file.
                ElyHttp.LOGGER.info("No OS keyring available for the Ely.by token ({}); using a file", t.toString())
                null
            }
    }
}
