/*
 * Picks a token store from a directory and a preference; every path returns the same file-backed
 * store, either alone or paired with a keyring store.
 */
package io.github.jalnotor.noantifeatures.elyby

import java.nio.file.Path

/**
 * Chooses a token store: the OS keyring backed by the token file when a keyring is available,
 * the token file alone otherwise.
 */
object TokenStores {
    /**
     * @param preferKeyring Whether to reach for the OS credential store first.
     */
    @JvmStatic
    fun create(dir: Path, preferKeyring: Boolean): TokenStore {
        // Built first because every branch returns it, either alone or as the second argument to
        // FallbackTokenStore.
        val file = FileTokenStore(dir.resolve("noantifeatures-elyby.token"))
        if (!preferKeyring) return file

        // A null from createOrNull means no keyring could be made, so the file store is returned
        // even when the keyring was preferred.
        val keyring = KeyringTokenStore.createOrNull() ?: return file
        return FallbackTokenStore(keyring, file)
    }
}
