/*
 * Turns a list of shared Realm entries into the JSON bodies a Realms client expects, and answers
 * request paths with those bodies. answer is the entry point: it takes a slash-trimmed path (as
 * pathOf produces), matches it to a body, and returns null for any path it does not handle. Realms
 * in paths are found by comparing the number in the path with idFor, so every body reports the
 * same id for the same entry. server builds the one listing entry that serverList, mergeServerList
 * and the single-world answer all reuse. No state is kept between calls; each body is built fresh
 * from the entries passed in.
 */
package io.github.jalnotor.noantifeatures.advert

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.github.jalnotor.noantifeatures.realms.RealmEntry
import java.net.URI
import java.util.UUID

/**
 * Builds the Realms-shaped JSON answers for the shared Realms.
 *
 * Every shared Realm gets a fake, NEGATIVE server id, so a negative id marks it as local
 * (see [isLocalId]).
 */
object RealmsJson {

    /** A stable, negative id for a Realm, derived from its key (FNV-1a, masked to 46 bits). */
    fun idFor(entry: RealmEntry): Long =
        -1L - ((entry.key.fold(-3750763034362895579L) { acc, c -> (acc xor c.code.toLong()) * 1099511628211L }) and 0x3FFFFFFFFFFFL)

    /**
     * idFor always gives -1 minus a value in 0..2^46-1, so its ids lie between -2^46 and -1 and a
     * non-negative id can never come from it. For example, a masked hash of 8839 gives -8840.
     */
    fun isLocalId(id: Long): Boolean = id < 0

    /** The request path of [url], trimmed of slashes. */
    fun pathOf(url: String): String = runCatching { URI(url).path.orEmpty().trim('/') }
        .getOrElse { url.substringAfter("://").substringAfter('/').substringBefore('?').trim('/') }

    // "worlds/v1/8840" → 8840
    fun idInPath(path: String): Long? = path.split('/').drop(1).firstNotNullOfOrNull { it.toLongOrNull() }

    // The invite code from ".../invite/codes/use/CODE", or null when there is none.
    fun redeemedCode(url: String): String? = url.substringAfter("/invite/codes/use/", "")
        .substringBefore('?')
        .ifBlank { null }

    // ── the shapes ───────────────────────────────────────────────────────────────────────────────

    /** One entry of the `servers` list. */
    fun server(entry: RealmEntry, clientVersion: String): JsonObject = JsonObject().apply {
        // The id and the subscription id are both derived from the key, so a listing and a later
        // join or live-player lookup agree on which Realm is meant.
        addProperty("id", idFor(entry))
        addProperty("remoteSubscriptionId", "noantifeatures-${idFor(entry)}")
        addProperty("name", entry.name)
        // An incompatible Realm with a differing version carries that version in its MOTD.
        val showVersion = !entry.compatible && entry.version.isNotBlank() && entry.version != clientVersion
        // For example, an incompatible entry with version "1.20", client "1.21" and motd "Hi"
        // shows "Hi (1.20)". trim drops the leading space when the motd is empty.
        addProperty("motd", if (showVersion) "${entry.motd} (${entry.version})".trim() else entry.motd)
        addProperty("state", if (entry.open) "OPEN" else "CLOSED")
        addProperty("owner", entry.owner)
        addProperty("ownerUUID", NIL_UUID)
        add("players", JsonArray())
        addProperty("daysLeft", 30)
        addProperty("expired", false)
        addProperty("expiredTrial", false)
        addProperty("worldType", "NORMAL")
        addProperty("activeSlot", 1)
        addProperty("minigameId", -1)
        // A blank entry version falls back to the client's own version, so the field is never
        // empty.
        addProperty("activeVersion", entry.version.ifBlank { clientVersion })
        addProperty("compatibility", if (entry.compatible) "COMPATIBLE" else "UNVERIFIABLE")
    }

    fun serverList(entries: List<RealmEntry>, clientVersion: String): String =
        JsonObject().apply {
            add("servers", JsonArray().apply { entries.forEach { add(server(it, clientVersion)) } })
        }.toString()

    /**
     * Appends our Realms to the `servers` list in [json], creating the list if it is missing.
     * A body that cannot be handled as a JSON object is returned as-is.
     */
    fun mergeServerList(json: String, entries: List<RealmEntry>, clientVersion: String): String {
        // A body that does not parse, or parses to something other than an object, makes
        // asJsonObject throw, and the input is returned untouched.
        val body = runCatching { JsonParser.parseString(json).asJsonObject }.getOrNull() ?: return json
        return runCatching {
            // An existing "servers" value that is not an array is replaced by a new empty array,
            // so only our entries appear in it.
            val servers = body.get("servers")?.takeIf { it.isJsonArray }?.asJsonArray
                ?: JsonArray().also { body.add("servers", it) }
            entries.forEach { servers.add(server(it, clientVersion)) }
            body.toString()
        }.getOrDefault(json)
    }

    /** The live player lists of every Realm that has someone online. */
    fun livePlayers(entries: List<RealmEntry>): String = JsonObject().apply {
        add("lists", JsonArray().apply {
            // Realms with nobody online are left out; with none online the result is {"lists":[]}.
            entries.filter { it.online.isNotEmpty() }.forEach {
                add(JsonObject().apply {
                    addProperty("serverId", idFor(it))
                    // playerList is a JSON array of {playerId}, sent as a string
                    addProperty("playerList", JsonArray().apply {
                        it.online.forEach { uuid ->
                            add(JsonObject().apply { addProperty("playerId", uuid.toString()) })
                        }
                    }.toString())
                })
            }
        })
    }.toString()

    fun join(entry: RealmEntry): String = JsonObject().apply {
        addProperty("address", entry.address)
        add("resourcePackUrl", JsonNull.INSTANCE)
        add("resourcePackHash", JsonNull.INSTANCE)
        add("sessionRegionData", JsonNull.INSTANCE)
    }.toString()

    /**
     * The answer for [path], or null when [path] is not one answered here.
     */
    fun answer(path: String, entries: List<RealmEntry>, clientVersion: String): String? {
        // A null id never equals a generated id, and neither does a non-negative one, so both
        // yield null and the path gets no answer.
        val byId = { id: Long? -> entries.firstOrNull { idFor(it) == id } }
        return when {
            path == "worlds" || path == "worlds/listUserWorldsOfType/any" -> serverList(entries, clientVersion)
            path == "worlds/listPrereleaseEligibleWorlds" -> """{"servers":[]}"""
            // For example, "worlds/v1/-8840/join/pc" gives the id -8840; "v1" is skipped because
            // it is not a number.
            path.startsWith("worlds/v1/") && path.endsWith("/join/pc") -> byId(idInPath(path))?.let { join(it) }
            // The regex must match the whole path and needs the minus sign, so only local ids and
            // no deeper paths land here.
            path.matches(Regex("worlds/-\\d+")) -> byId(idInPath(path))?.let { server(it, clientVersion).toString() }

            path == "mco/client/compatible" -> "COMPATIBLE"
            path == "mco/available" -> "true"
            path == "mco/stageAvailable" -> "false"
            path == "mco/tos/agreed" -> ""
            path == "mco/v1/news" -> "{}"
            path == "trial" -> "false"

            // Community Realms belong to nobody, so there is never anything pending.
            path == "invites/count/pending" -> "0"
            // The minus-sign pattern just below only accepts accept or decline for local ids;
            // invites with positive ids fall through to null.
            path == "invites/pending" -> """{"invites":[]}"""
            // Accept/decline of an invite to a local Realm.
            path.matches(Regex("invites/-\\d+")) -> ""

            path == "activities/liveplayerlist" -> livePlayers(entries)
            path == "notifications" -> """{"notifications":[]}"""
            path == "notifications/seen" || path == "notifications/dismiss" -> ""

            path == "feature/v1" -> "[]"
            path == "regions/preferredRegions" -> """{"regionDataList":[]}"""
            path == "regions/ping/stat" -> ""
            else -> null
        }
    }

    private val NIL_UUID = UUID(0, 0).toString()

}
