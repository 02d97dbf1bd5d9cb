/*
 * Builds and sends HTTP requests with a fixed 20-second timeout and User-Agent, returning bodies
 * decoded as UTF-8 strings. It also offers helpers for form encoding, query parsing and lenient
 * JSON reading. No client made here follows redirects, so callers receive 3xx responses themselves
 * and can check them with isRedirect. postForm always uses the lazily built shared client, which
 * keeps no cookies, while get accepts any client, such as one made with a cookie handler. The JSON
 * helpers return null instead of throwing when a body or field has the wrong shape.
 */
package io.github.jalnotor.noantifeatures.elyby

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.net.CookieHandler
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.time.Duration

/** Shared HTTP machinery for the ely.by ecosystem. */
object ElyHttp {
    val LOGGER: Logger = LoggerFactory.getLogger("noantifeatures/elyby")
    const val USER_AGENT = "NoAntiFeatures (+https://project.example/NoAntiFeatures)"
    private val timeout: Duration = Duration.ofSeconds(20)

    /** Plain client with no cookie handling. */
    val plain: HttpClient by lazy { client(null) }

    /** A client with the given cookie handler; redirects are never followed. */
    fun client(cookies: CookieHandler?): HttpClient {
        val builder = HttpClient.newBuilder()
            .connectTimeout(timeout)
            .followRedirects(HttpClient.Redirect.NEVER)
        // The cookie handler is set only when one is given; with null the client keeps no cookies
        // between requests.
        cookies?.let { builder.cookieHandler(it) }
        return builder.build()
    }

    fun request(uri: URI): HttpRequest.Builder =
        HttpRequest.newBuilder(uri).timeout(timeout)
            .header("User-Agent", USER_AGENT)

    fun send(client: HttpClient, request: HttpRequest): HttpResponse<String> =
        client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))

    fun get(uri: URI, client: HttpClient = plain): HttpResponse<String> {
        val request = request(uri).GET().build()
        return send(client, request)
    }

    fun postForm(uri: URI, fields: Map<String, String>, bearer: String? = null): HttpResponse<String> {
        val builder = request(uri)
            .header("Content-Type", "application/x-www-form-urlencoded")
            .header("Accept", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(form(fields), StandardCharsets.UTF_8))
        // The Authorization header is added only when a bearer token is passed.
        bearer?.let { builder.header("Authorization", "Bearer $it") }
        return send(plain, builder.build())
    }

    fun form(fields: Map<String, String>): String =
        fields.entries.joinToString("&") { (k, v) -> "${encode(k)}=${encode(v)}" }

    fun encode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8)

    fun query(uri: URI): Map<String, String> {
        // rawQuery keeps percent escapes, so decoding happens only after splitting on '&' and '='.
        // "a=1&&b" gives {a=1, b=""}, and a repeated key keeps its last value.
        val q = uri.rawQuery ?: return emptyMap()
        return q.split('&').filter { it.isNotEmpty() }.associate {
            val key = URLDecoder.decode(it.substringBefore('='), StandardCharsets.UTF_8)
            val value = if (it.contains('=')) URLDecoder.decode(it.substringAfter('='), StandardCharsets.UTF_8) else ""
            key to value
        }
    }

    /**
     * Gson reports malformed input as runtime exceptions, so a bad body yields null here instead
     * of an error.
     */
    fun json(body: String): JsonElement? = try {
        JsonParser.parseString(body)
    } catch (e: RuntimeException) {
        null
    }

    fun jsonObject(body: String): JsonObject? = json(body)?.takeIf { it.isJsonObject }?.asJsonObject

    fun JsonObject.string(key: String): String? =
        this.get(key)?.takeIf { it.isJsonPrimitive }?.asString

    fun JsonObject.long(key: String): Long? =
        this.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.toLongOrNull()

    fun JsonObject.obj(key: String): JsonObject? =
        this.get(key)?.takeIf { it.isJsonObject }?.asJsonObject

    @JvmName("stringOf") fun string(json: JsonObject, key: String): String? = json.string(key)

    @JvmName("longOf") fun long(json: JsonObject, key: String): Long? = json.long(key)

    @JvmName("objOf") fun obj(json: JsonObject, key: String): JsonObject? = json.obj(key)

    fun isRedirect(status: Int): Boolean = status in 300..399

}
