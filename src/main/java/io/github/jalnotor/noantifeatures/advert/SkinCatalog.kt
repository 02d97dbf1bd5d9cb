/*
 * Fetches one uploader's skin list from the configured site's legacy JSON endpoint and downloads
 * skin images as raw bytes. `uploads` builds a query per page, `get` fetches it as JSON, and
 * `parsePage` turns the body into `SkinEntry` values plus the last page number. Every request
 * shares one lazily built client and passes through `request` for its timeout and User-Agent. Any
 * status other than 200 throws `IOException`.
 */
package io.github.jalnotor.noantifeatures.advert

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import io.github.jalnotor.noantifeatures.config.ConfigManager
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.time.Duration

/**
 * Client-side reader for ely.by's public skin catalog. Only GET requests are made.
 */
object SkinCatalog {
    private const val MAX_PAGES = 5
    /**
     * Needs a slash, 32 hex digits and `.png`, then the end or a query string, so `.../<32
     * hex>.png?v=2` matches.
     */
    private val MD5_FILE = Regex("""/([0-9a-fA-F]{32})\.png(?:$|\?)""")

    private val http: HttpClient by lazy {
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build()
    }

    /**
     * Read on every access, so a config change applies to the next call; trailing slashes are
     * trimmed so the joined path never holds `//`.
     */
    private val siteUrl: String
        get() = ConfigManager.config.elyby.siteUrl.trimEnd('/')

    fun uploads(nickname: String): List<SkinEntry> {
        val all = mutableListOf<SkinEntry>()
        // At most five requests: with `last` = 8, only pages 1 to 5 are read.
        for (page in 1..MAX_PAGES) {
            val query = "uploader=${encode(nickname)}&sort=time&page=$page"
            val (entries, last) = parsePage(get("$siteUrl/api/legacy/skins?$query"))
            all.addAll(entries)
            // With `last` = 2 the loop stops after page 2; an empty page also ends it early.
            if (entries.isEmpty() || page >= last) break
        }
        return all
    }

    fun download(url: String): ByteArray {
        val response = http.send(
            request(url).GET().build(),
            HttpResponse.BodyHandlers.ofByteArray(),
        )
        if (response.statusCode() != 200) throw IOException("HTTP ${response.statusCode()} for $url")
        return response.body()
    }

    /**
     * A missing `items` array gives an empty list, and a missing or null `last` gives 1; a null
     * `is_slim` reads as false.
     */
    fun parsePage(json: String): Pair<List<SkinEntry>, Int> {
        val root = JsonParser.parseString(json).asJsonObject
        val entries = root.getAsJsonArray("items")?.map { element ->
            val item = element.asJsonObject
            val url = item["skin_url"].asString
            SkinEntry(
                id = item["id"].asLong,
                url = url,
                md5 = md5Of(url),
                isSlim = item["is_slim"]?.takeUnless(JsonElement::isJsonNull)?.asBoolean ?: false,
            )
        }.orEmpty()
        val last = root.get("last")?.takeUnless(JsonElement::isJsonNull)?.asInt ?: 1
        return entries to last
    }

    /** Legacy URLs end in `<md5>.png`; returns that hash in lower case, or null if the URL has none. */
    fun md5Of(url: String): String? = MD5_FILE.find(url)?.groupValues?.get(1)?.lowercase()

    private fun get(url: String): String {
        val response = http.send(
            request(url).header("Accept", "application/json")
                .header("X-Requested-With", "XMLHttpRequest").GET().build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        if (response.statusCode() != 200) throw IOException("HTTP ${response.statusCode()} for $url")
        return response.body()
    }

    /**
     * Returns the builder unfinished, so callers add their own headers and method.
     */
    private fun request(url: String) = HttpRequest.newBuilder(URI.create(url))
        .timeout(Duration.ofSeconds(20))
        .header("User-Agent", "NoAntiFeatures")

    /**
     * UTF-8 form encoding, so a space in a nickname becomes `+`.
     */
    private fun encode(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8)
}
