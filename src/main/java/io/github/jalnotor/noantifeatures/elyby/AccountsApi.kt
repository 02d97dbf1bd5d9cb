/*
 * Talks to the account server through ElyHttp form POSTs and reads JSON replies. login turns
 * credentials into a refresh token and, when the reply has one, an access token. refresh trades
 * the refresh token for a new AccessToken, whose isFresh tells whether it is still usable. logout
 * and completeOauth need a current access token. login reports problems as LoginOutcome values;
 * the other calls throw IOException.
 */
package io.github.jalnotor.noantifeatures.elyby

import com.google.gson.JsonObject
import java.io.IOException
import java.net.URI

/**
 * Client for the `account.ely.by` REST API: password login, token refresh, logout and
 * completing an OAuth authorization.
 */
class AccountsApi(baseUrl: String) {
    /**
     * Trailing slashes are stripped so the "$base/api/..." paths never get a double slash;
     * "host//" becomes "host".
     */
    private val base = baseUrl.trimEnd('/')

    /** A short-lived bearer token with its expiry time. */
    class AccessToken(
        val token: String,
        private val expiresAt: Long,
    ) {
        // Counts as stale one minute before the real expiry, so a token with 30 s left already
        // returns false.
        fun isFresh(): Boolean = System.currentTimeMillis() < expiresAt - 60_000L
    }

    sealed interface LoginOutcome {
        /**
         * access is null when the reply carried no access_token; refreshToken is always present.
         */
        class Success(
            val refreshToken: String,
            val access: AccessToken?,
        ) : LoginOutcome

        /** The account has 2-step verification on: resubmit with the current code. */
        data object TotpRequired : LoginOutcome

        /**
         * message is user-facing text, either a describe() wording or an HTTP status note.
         */
        class Failure(val message: String) : LoginOutcome
    }

    /** Password + optional TOTP, exchanged for a refresh token. */
    fun login(login: String, password: String, totp: String?): LoginOutcome {
        // linkedMapOf is mutable and keeps insertion order, so totp can be appended after the
        // fixed fields.
        val body = linkedMapOf(
            "login" to login,
            "password" to password,
            "rememberMe" to "1",
        )
        // Null and empty codes are both left out, so a first attempt sends no totp field.
        if (!totp.isNullOrEmpty()) body["totp"] = totp
        val response = ElyHttp.postForm(URI("$base/api/authentication/login"), body)
        // When ElyHttp.jsonObject yields null, login returns a Failure naming the HTTP status
        // instead of throwing.
        val json = ElyHttp.jsonObject(response.body())
            ?: return LoginOutcome.Failure("account.ely.by answered HTTP ${response.statusCode()}")
        if (json.get("success")?.asBoolean == true) {
            val refresh = ElyHttp.string(json, "refresh_token")
                ?: return LoginOutcome.Failure("account.ely.by did not return a refresh token")
            return LoginOutcome.Success(refresh, accessToken(json))
        }
        val errors = ElyHttp.obj(json, "errors")
        // Only this exact code means a code is needed; a wrong code arrives as
        // error.totp_incorrect and falls through to Failure.
        if (errors?.let { ElyHttp.string(it, "totp") } == "error.totp_required") {
            return LoginOutcome.TotpRequired
        }
        // Uses the first error entry if its value is a primitive;
        // {"password":"error.password_incorrect"} yields "Wrong password". With no errors object
        // or a non-primitive value, the HTTP status is described instead.
        val code = errors?.entrySet()?.firstOrNull()?.value?.takeIf { it.isJsonPrimitive }?.asString
        return LoginOutcome.Failure(describe(code ?: "HTTP ${response.statusCode()}"))
    }

    /** Exchanges a refresh token for a fresh access token. */
    fun refresh(refreshToken: String): AccessToken {
        val response = ElyHttp.postForm(
            URI("$base/api/authentication/refresh-token"),
            mapOf("refresh_token" to refreshToken),
        )
        val json = ElyHttp.jsonObject(response.body())
            ?: throw IOException("account.ely.by answered HTTP ${response.statusCode()} to refresh-token")
        if (json.get("success")?.asBoolean == true) {
            return accessToken(json) ?: throw IOException("account.ely.by did not return an access token")
        }
        // Only a missing or unknown refresh token is reported as revoked; other errors are plain I/O failures.
        val code = ElyHttp.obj(json, "errors")?.let { ElyHttp.string(it, "refresh_token") }
        if (code == "error.refresh_token_not_exist" || code == "error.refresh_token_required") {
            // RefreshTokenRevoked is an IOException, so a caller catching IOException must check
            // for it first to tell revocation apart.
            throw RefreshTokenRevoked()
        }
        throw IOException("account.ely.by refused the refresh token: ${ElyHttp.obj(json, "errors") ?: response.body()}")
    }

    /** Ends the session at account.ely.by for the given access token. */
    fun logout(accessToken: String) {
        // The reply is not read, so a refused logout goes unnoticed unless postForm throws.
        ElyHttp.postForm(URI("$base/api/authentication/logout"), emptyMap(), accessToken)
    }

    /**
     * Completes an OAuth authorization for the signed-in account, accepting it when ely.by asks
     * for confirmation, and returns the redirect URI.
     */
    fun completeOauth(accessToken: String, params: Map<String, String>): URI {
        val url = URI("$base/api/oauth2/v1/complete?" + ElyHttp.form(params))
        // The first POST has an empty body; on accept_required it is sent once more with accept=1,
        // granting consent without asking the user.
        var result = complete(url, emptyMap(), accessToken)
        if (result?.let { ElyHttp.string(it, "error") } == "accept_required") {
            result = complete(url, mapOf("accept" to "1"), accessToken)
        }
        val redirect = result?.let { ElyHttp.string(it, "redirectUri") }
        // Both the success flag and a redirectUri are required; otherwise the whole reply,
        // possibly null, goes into the exception message.
        if (result?.get("success")?.asBoolean == true && redirect != null) {
            return URI(redirect)
        }
        throw IOException("account.ely.by refused the ely.by site login: $result")
    }

    private fun complete(url: URI, body: Map<String, String>, accessToken: String): JsonObject? =
        ElyHttp.jsonObject(ElyHttp.postForm(url, body, accessToken).body())

    private fun accessToken(json: JsonObject): AccessToken? {
        val token = ElyHttp.string(json, "access_token") ?: return null
        // Without expires_in the token gets 300 s; expires_in 3600 sets expiresAt to now +
        // 3,600,000 ms, and isFresh turns false 60 s before that.
        val expiresIn = ElyHttp.long(json, "expires_in") ?: 300L
        return AccessToken(token, System.currentTimeMillis() + expiresIn * 1000)
    }

    /**
     * Unknown codes, including the HTTP-status fallback, are shown raw after a generic prefix.
     */
    private fun describe(code: String): String = when (code) {
        "error.login_required" -> "Enter your Ely.by username or e-mail"
        "error.password_required" -> "Enter your password"
        "error.password_incorrect" -> "Wrong password"
        "error.login_not_exist" -> "No Ely.by account with that username or e-mail"
        "error.account_banned" -> "This Ely.by account is banned"
        "error.account_not_activated" -> "This Ely.by account is not activated yet (check your e-mail)"
        "error.totp_incorrect" -> "Wrong 2FA code"
        else -> "Ely.by login failed: $code"
    }

    /** The refresh token is no longer valid: only a new login helps. */
    class RefreshTokenRevoked : IOException("ely.by refresh token is no longer valid")
}
