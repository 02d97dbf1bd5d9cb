/*
 * Nickname lookups go through idOf, which checks the cache first, then queries the legacy search
 * endpoint and takes the first JSON object whose nickname matches case-insensitively. The id is
 * read from an href shaped like /u<digits>; any other href costs a fetch of that page to scrape
 * wallId. Every resolved id is stored through remember, and the JsonObject overload lets other
 * callers prime the cache from entries that already carry an id.
 */
package io.github.jalnotor.noantifeatures.elyby

import com.google.gson.JsonObject
import io.github.jalnotor.noantifeatures.config.ConfigManager
import java.net.URI
import java.util.concurrent.ConcurrentHashMap

/**
 * Maps Ely.by nicknames to numeric ids, cached for the session. Resolving one nickname costs
 * the legacy search, plus the profile page when the href carries no id.
 */
internal object ElyUsers {
    /**
     * Keys are lowercased nicknames, so "Steve" and "steve" share one entry; only positive ids are
     * ever stored.
     */
    private val ids = ConcurrentHashMap<String, Long>()

    private val PROFILE_ID = Regex("/u(\\d+)")
    private val WALL_ID = Regex("""wallId\s*=\s*(\d+)""")

    /**
     * Read from config on every use; trailing slashes are trimmed and exactly one is added, so
     * resolving "api/..." appends to the configured path instead of replacing its last segment.
     */
    private val site: URI get() = URI(ConfigManager.config.elyby.siteUrl.trimEnd('/') + "/")

    fun remember(nickname: String, id: Long) {
        if (id > 0) ids[nickname.lowercase()] = id
    }

    fun idOf(nickname: String): Long? {
        ids[nickname.lowercase()]?.let { return it }
        // Names shorter than three characters return null without any request.
        if (nickname.length < 3) return null

        val search = ElyHttp.get(site.resolve("api/legacy/search?term=" + ElyHttp.encode(nickname)))
        val hits = ElyHttp.json(search.body())?.takeIf { it.isJsonArray }?.asJsonArray ?: return null
        val match = hits.asSequence()
            .filter { it.isJsonObject }
            .map { it.asJsonObject }
            .firstOrNull { ElyHttp.string(it, "nickname").equals(nickname, true) }
            ?: return null

        val href = ElyHttp.string(match, "href") ?: return null

        // matchEntire needs the whole href to match, so "/u42" gives 42, while "/u42/wall" goes on
        // to the page fetch.
        val fromHref = PROFILE_ID.matchEntire(href)?.groupValues?.get(1)?.toLongOrNull()
            ?: profileId(href)
            ?: return null

        remember(nickname, fromHref)
        return fromHref
    }

    private fun profileId(href: String): Long? {
        // The leading slash is dropped so the path resolves under the site's base path rather than
        // the host root.
        val page = ElyHttp.get(site.resolve(href.removePrefix("/")))
        if (page.statusCode() != 200) return null
        return WALL_ID.find(page.body())?.groupValues?.get(1)?.toLongOrNull()
    }

    fun remember(entry: JsonObject) {
        // Entries lacking a nickname or an id are skipped without error.
        remember(ElyHttp.string(entry, "nickname") ?: return, ElyHttp.long(entry, "id") ?: return)
    }
}
