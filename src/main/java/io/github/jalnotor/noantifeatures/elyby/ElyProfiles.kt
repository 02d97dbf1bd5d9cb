/*
 * Maps nicknames to profile ids and ids back to nicknames using the configured auth server. Each
 * pair it learns goes into two concurrent maps that remember keeps in step. Name lookups ignore
 * case because cache keys are lowercased. Names are sent in POST batches of up to 100, and each id
 * lookup fetches one session profile. Failures from sending a request are not caught here and
 * reach the caller.
 */
package io.github.jalnotor.noantifeatures.elyby

import com.google.gson.JsonArray
import com.google.gson.JsonPrimitive
import io.github.jalnotor.noantifeatures.config.ConfigManager
import java.net.URI
import java.net.http.HttpRequest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object ElyProfiles {
    private const val BATCH = 100

    private val ids = ConcurrentHashMap<String, UUID>()
    private val names = ConcurrentHashMap<UUID, String>()

    private fun base(): String = ConfigManager.config.elyby.authserverUrl.trimEnd('/')

    /** Lowercased nickname to id map; uncached names are looked up in batches. Unknown names are absent. */
    @JvmStatic
    fun idsOf(nicknames: Collection<String>): Map<String, UUID> {
        // Only uncached names are requested, and lowercasing plus distinct make "Steve" and
        // "steve" a single lookup.
        val missing = nicknames.map { it.lowercase(Locale.ROOT) }.distinct().filter { !ids.containsKey(it) }
        for (batch in missing.chunked(BATCH)) {
            // For example, 250 missing names go out as three requests of 100, 100 and 50.
            val body = JsonArray().also { array -> batch.forEach { array.add(JsonPrimitive(it)) } }.toString()
            val request = ElyHttp.request(URI("${base()}/api/profiles/minecraft"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build()
            val response = ElyHttp.send(ElyHttp.plain, request)
            val array = ElyHttp.json(response.body())?.takeIf { it.isJsonArray }?.asJsonArray
                ?: continue
            for (element in array) {
                val profile = element.takeIf { it.isJsonObject }?.asJsonObject ?: continue
                // Entries without a parseable id or a name are skipped.
                val id = parseUuid(with(ElyHttp) { profile.string("id") } ?: continue) ?: continue
                remember(with(ElyHttp) { profile.string("name") } ?: continue, id)
            }
        }
        // Result keys are the lowercased input names, so inputs that differ only in case collapse
        // to one entry.
        return nicknames.mapNotNull { name -> ids[name.lowercase(Locale.ROOT)]?.let { name.lowercase(Locale.ROOT) to it } }.toMap()
    }

    @JvmStatic
    fun idOf(nickname: String): UUID? = idsOf(listOf(nickname))[nickname.lowercase(Locale.ROOT)]

    @JvmStatic
    fun nameOf(id: UUID): String? {
        names[id]?.let { return it }
        // This endpoint takes the id without dashes. A non-200 status gives null, and misses are
        // not cached, so they are asked again next time.
        val response = ElyHttp.get(URI("${base()}/session/profile/${id.toString().replace("-", "")}"))
        if (response.statusCode() != 200) return null
        val name = ElyHttp.jsonObject(response.body())?.let { with(ElyHttp) { it.string("name") } } ?: return null
        remember(name, id)
        return name
    }

    private fun remember(name: String, id: UUID) {
        ids[name.lowercase(Locale.ROOT)] = id
        names[id] = name
    }

    /** Accepts ids with or without dashes. */
    private fun parseUuid(raw: String): UUID? = try {
        if ('-' in raw) UUID.fromString(raw)
        else UUID(java.lang.Long.parseUnsignedLong(raw.substring(0, 16), 16), java.lang.Long.parseUnsignedLong(raw.substring(16), 16))
    } catch (e: RuntimeException) {
        null
    }
}
