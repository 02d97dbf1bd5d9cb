package io.github.jalnotor.noantifeatures.elyby

import io.github.jalnotor.noantifeatures.elyby.ElyHttp.long
import io.github.jalnotor.noantifeatures.elyby.ElyHttp.string

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.URI
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.util.LinkedHashMap
import java.util.UUID

/**
 * A logged-in ely.by web session — the cookie jar plus the authenticated HTTP client — and the
 * routines that establish it.
 */
class SiteSession(
    siteUrl: String,
    private val accounts: AccountsApi,
    private val accessToken: () -> String,
) : ElySite {
    private val base = URI("${siteUrl.trimEnd('/')}/")
    private val cookies = CookieManager(null, CookiePolicy.ACCEPT_ALL)

    private val http = ElyHttp.client(cookies)

    @Volatile
    override var nickname: String = ""
        private set

    @Volatile
    override var userId: Long = 0L
        private set

    /**
     * Completes the OAuth handshake that turns the account's access token into an ely.by site
     * session, then reads back who the site thinks is logged in.
     */
    @Synchronized
    fun login() {
        // Start from an empty cookie jar so an old session cannot outlive a failed login.
        cookies.cookieStore.removeAll()

        val start = raw("GET", resolve("/authorization/login"), null)
        val redirect =
            start.headers()
                .firstValue("location")
                .orElse(null)
                ?.let { base.resolve(it) }
                ?: throw IOException(
                    "ely.by /authorization/login did not redirect (HTTP ${start.statusCode()})",
                )

        // Take the client id from the authorize path when the query lacks it, and turn
        // comma-separated scopes into space-separated ones.
        val query = LinkedHashMap(ElyHttp.query(redirect))
        query.putIfAbsent("client_id", redirect.path.trimEnd('/').substringAfterLast('/'))
        query["scope"]?.let { query["scope"] = it.replace(',', ' ') }

        var current: URI? = accounts.completeOauth(accessToken(), query)

        // Follow the redirects back to the site by hand, at most 8 hops.
        var hops = 0
        while (current != null && hops++ < 8) {
            val step = raw("GET", current, null)
            val location = step.headers().firstValue("location").orElse(null)
            current = if (ElyHttp.isRedirect(step.statusCode()) && location != null) {
                current.resolve(location)
            } else {
                null
            }

            // Stop once a redirect leaves the site's host.
            if (current != null && current.host != base.host) break
        }

        readIdentity()

        if (userId == 0L) {
            throw IOException("ely.by did not accept the account login")
        }
        ElyHttp.LOGGER.info("Logged in to {} as {} (u{})", base, nickname, userId)
    }

    // The home page embeds the logged-in user as: alight.service.currentUser = {...};
    private fun readIdentity() {
        val page = raw("GET", base, null).body()
        val account = CURRENT_USER.find(page)?.groupValues?.get(1)?.let(ElyHttp::jsonObject)
        userId = account?.long("id") ?: 0
        nickname = account?.string("nickname").orEmpty()
    }

    override fun send(
        method: String,
        path: String,
        body: SiteBody?,
    ): SiteResponse {
        val uri = resolve(path)
        var response = raw(method, uri, body)
        if (isLoggedOut(response)) {
            ElyHttp.LOGGER.info("ely.by session expired, logging in again")
            login()
            response = raw(method, uri, body)
        }
        return SiteResponse(response.statusCode(), response.body(), response.headers().map())
    }

    private fun resolve(path: String): URI = base.resolve(path.removePrefix("/"))

    // An expired session shows up as a 401/403, a redirect to the login page, or a JSON body
    // whose "error" is "error_login".
    private fun isLoggedOut(response: HttpResponse<String>): Boolean =
        when {
            response.statusCode() == 401 || response.statusCode() == 403 -> true

            ElyHttp.isRedirect(response.statusCode()) ->
                response.headers().firstValue("location").orElse("").contains("/authorization/login")

            else -> ElyHttp.jsonObject(response.body())?.string("error") == "error_login"
        }

    private fun raw(
        method: String,
        uri: URI,
        body: SiteBody?,
    ): HttpResponse<String> {
        val builder = ElyHttp.request(uri)

        // API calls are sent as XHR requests asking for JSON.
        if (uri.path.startsWith("/api/")) {
            builder.header("X-Requested-With", "XMLHttpRequest").header("Accept", "application/json")
        }

        val publisher =
            when (body) {
                null -> {
                    BodyPublishers.noBody()
                }

                is SiteBody.Form -> {
                    builder.header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                    BodyPublishers.ofString(ElyHttp.form(body.fields), StandardCharsets.UTF_8)
                }

                is SiteBody.Multipart -> {
                    val boundary = "----NoAntiFeatures${UUID.randomUUID().toString().replace("-", "")}"
                    builder.header("Content-Type", "multipart/form-data; boundary=$boundary")
                    BodyPublishers.ofByteArray(multipart(boundary, body))
                }
            }

        val request = builder.method(method.uppercase(), publisher).build()
        return ElyHttp.send(http, request)
    }

    private fun multipart(
        boundary: String,
        body: SiteBody.Multipart,
    ): ByteArray {
        val out = ByteArrayOutputStream()
        fun line(text: String = "") = out.write((text + "\r\n").toByteArray(StandardCharsets.UTF_8))

        for ((name, value) in body.fields) {
            line("--$boundary")
            line("Content-Disposition: form-data; name=\"${quote(name)}\"")
            line()
            line(value)
        }
        for (file in body.files) {
            line("--$boundary")
            line("Content-Disposition: form-data; name=\"${quote(file.field)}\"; filename=\"${quote(file.filename)}\"")
            line("Content-Type: ${file.contentType}")
            line()
            out.write(file.bytes)
            line()
        }
        line("--$boundary--")
        return out.toByteArray()
    }

    private fun quote(value: String): String =
        value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\r", "")
            .replace("\n", "")

    private companion object {
        // MULTILINE lets `$` match at the end of the assignment's line.
        private val CURRENT_USER =
            Regex("alight\\.service\\.currentUser\\s*=\\s*(\\{.*?\\});\\s*$", RegexOption.MULTILINE)
    }
}
