/*
 * Keeps one ely.by account link. link trades credentials for a refresh token and an access token
 * through AccountsApi, saves the refresh token in the pluggable store, and records the username in
 * the config. site lazily builds a SiteSession that pulls bearers from accessToken, and keeps it
 * until unlink clears it or a revoked refresh token forces an unlink. The entry points are
 * synchronized on the object, so access, session and lastFailure change under one lock, while
 * linked is volatile because isLinked reads it without that lock. Setting store resets only the
 * linked cache, not a held access token or session.
 */
package io.github.jalnotor.noantifeatures.elyby

import io.github.jalnotor.noantifeatures.config.ConfigManager
import java.io.IOException

/**
 * The linked ely.by account.
 *
 * The refresh token is kept in [store]. Everything short lived (the access
 * token and the ely.by session) lives only in memory.
 */
object ElyAccount {
    /**
     * Where the refresh token is stored. Changing it drops the cached answer of
     * [isLinked], so the next read asks the new store.
     */
    @JvmStatic
    var store: TokenStore = TokenStore.None
        set(value) {
            field = value
            // The old store's answer no longer holds, so the next read asks the
            // new store again instead of repeating a stale one.
            linked = null
        }

    /**
     * The answer to [isLinked], cached so the store is not asked on every call.
     * Reset by [link], [unlink] and [store], the three points that change it.
     */
    @Volatile private var linked: Boolean? = null

    /** The cached bearer for the current refresh token. */
    private var access: AccountsApi.AccessToken? = null

    /** The landed ely.by session, created on demand and reused by every lookup. */
    private var session: SiteSession? = null

    /** When the last site login failed, so a dead site is not retried for a minute. */
    private var lastFailure = 0L

    /** True when a refresh token is stored. */
    fun isLinked(): Boolean = linked ?: (store.load() != null).also { linked = it }

    /**
     * A new client is built per call, so a changed accounts URL in the config takes effect on the
     * next request.
     */
    private fun accounts() = AccountsApi(ConfigManager.config.elyby.accountsUrl)

    /**
     * Logs the given account in, storing the refresh token on success. The
     * username may be a nickname or an e-mail, and [totp] is the one-time code
     * when the account answers `TotpRequired`. Blocking and synchronized.
     */
    @Synchronized
    fun link(username: String, password: String, totp: String?): LinkResult {
        // The name is trimmed before the empty check, so a name of only spaces fails here without
        // a request, and the trimmed form is the one remembered.
        val name = username.trim()
        if (name.isEmpty()) return LinkResult.Failure("Enter your Ely.by username or e-mail")
        val outcome =
            try {
                // Whitespace is stripped from the code, so "123 456" is sent as "123456"; a null
                // totp stays null.
                accounts().login(name, password, totp?.filterNot { ch -> ch.isWhitespace() })
            } catch (e: Exception) {
                ElyHttp.LOGGER.warn("Ely.by login request failed", e)
                return LinkResult.Failure(
                    "Could not reach account.ely.by: ${e.message ?: e.javaClass.simpleName}"
                )
            }
        return when (outcome) {
            is AccountsApi.LoginOutcome.TotpRequired -> LinkResult.TotpRequired
            is AccountsApi.LoginOutcome.Failure -> LinkResult.Failure(outcome.message)
            is AccountsApi.LoginOutcome.Success -> {
                // A new login drops the old site session and the one-minute backoff, so the next
                // site call logs in at once with the new account's tokens.
                session = null
                lastFailure = 0L
                access = outcome.access
                try {
                    // If saving throws, access already holds the new bearer but linked is left as
                    // it was, so isLinked still asks the store.
                    store.save(outcome.refreshToken)
                } catch (e: Exception) {
                    ElyHttp.LOGGER.warn("Could not store the Ely.by refresh token", e)
                    return LinkResult.Failure(
                        "Logged in, but the token could not be saved: ${e.message}"
                    )
                }
                linked = true
                rememberUsername(name)
                LinkResult.Success
            }
        }
    }

    /** Logs out and forgets the token. Safe to call when nothing is linked. */
    @Synchronized
    fun unlink() {
        // The token and bearer are read before clearing, since the background logout still needs
        // them after the local state is gone.
        val token = store.load()
        val bearer = access
        store.clear()
        linked = false
        access = null
        session = null
        rememberUsername("")
        // With no stored token there is nothing to end on the server, so only the local reset
        // runs.
        if (token == null) return
        // The store is already clear; the server side logout runs on a daemon
        // thread so it cannot block the caller.
        Thread(
            {
                try {
                    val accounts = accounts()
                    // Reuses the cached bearer while it is fresh, otherwise spends the refresh
                    // token once more to get one for the logout call.
                    val fresh = bearer?.takeIf { a -> a.isFresh() }?.token ?: accounts.refresh(token).token
                    accounts.logout(fresh)
                } catch (e: Exception) {
                    ElyHttp.LOGGER.debug("Ely.by logout failed", e)
                }
            },
            "NoAntiFeatures ely.by logout",
        )
            .apply {
                // A daemon thread does not keep the JVM alive if the program exits before the
                // logout finishes.
                isDaemon = true
                start()
            }
    }

    /**
     * The landed ely.by session, or null when there is no linked account, when
     * the last login attempt failed less than a minute ago, when ely.by is
     * unreachable, or when the session was revoked (which also un-links).
     * Cheap while the same session is live.
     */
    @Synchronized
    fun site(): ElySite? {
        session?.let { return it }
        if (!isLinked()) return null
        // A failure at time T makes every call before T + 60000 ms return null without contacting
        // ely.by; the initial lastFailure of 0 never blocks.
        if (System.currentTimeMillis() - lastFailure < 60_000) return null
        val config = ConfigManager.config.elyby
        // accessToken is passed as a function, so the session asks for a bearer each time it needs
        // one and gets a refreshed one once the cached one has expired.
        val made = SiteSession(config.siteUrl, AccountsApi(config.accountsUrl), ::accessToken)
        return try {
            made.login()
            session = made
            made
        } catch (e: AccountsApi.RefreshTokenRevoked) {
            ElyHttp.LOGGER.warn("The Ely.by session was revoked (logged out on account.ely.by); unlinking")
            // unlink is synchronized as well; calling it from here works because JVM monitors are
            // reentrant.
            unlink()
            null
        } catch (e: Exception) {
            ElyHttp.LOGGER.warn("Could not log in to the ely.by site", e)
            lastFailure = System.currentTimeMillis()
            null
        }
    }

    /**
     * A fresh bearer access token, refreshing with the stored token when the
     * cached one has run out or is missing. [SiteSession] takes this as its
     * source. Throws when no account is linked or the refresh fails.
     */
    @Synchronized
    internal fun accessToken(): String {
        val cached = access
        if (cached != null && cached.isFresh()) return cached.token
        val token = store.load() ?: throw IOException("No Ely.by account is linked")
        val fresh = accounts().refresh(token)
        // Cached under the lock, so concurrent callers wait and reuse one refreshed token instead
        // of each spending the refresh token.
        access = fresh
        return fresh.token
    }

    private fun rememberUsername(username: String) {
        val config = ConfigManager.config
        // An unchanged name skips rewriting the config; a failed save is swallowed, leaving the
        // new name in memory only.
        if (config.elyby.username == username) return
        config.elyby.username = username
        try {
            ConfigManager.save()
        } catch (e: Exception) {
        }
    }
}
