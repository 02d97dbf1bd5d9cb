/*
 * Builds the namespaced JSON block that this server adds to its status response, and turns a
 * fetched status response back into a RealmEntry. block reads the advertise settings from
 * ConfigManager on every call, so config changes appear in the next response, and falls back to
 * the volatile knownOwner. entry reads the same noantifeatures.realm object that block writes,
 * preferring its name, motd and owner over the standard fields. plainText and sampleIds skip parts
 * of the JSON that have the wrong type.
 */
package io.github.jalnotor.noantifeatures.realms

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import io.github.jalnotor.noantifeatures.config.ConfigManager

import java.util.UUID

/** Status-response JSON NoAntifeatures advertises and parses. */
object RealmStatus {

    /** The namespaced `noantifeatures` key in the status-response JSON root. */
    const val KEY: String = "noantifeatures"

    /** Owner credited on the advertised realm when none is configured. */
    @JvmStatic
    @Volatile
    var knownOwner: String = ""

    /** What NoAntifeatures adds to the status response; configured values first, then [knownOwner]. */
    @JvmStatic
    fun block(): JsonObject {
        val adv = ConfigManager.config.elyby.advertise
        // A blank configured owner falls back to knownOwner. For example, owner "" with knownOwner
        // "X" yields the name "X's server" unless a name is configured.
        val owner = adv.owner.ifBlank { knownOwner }
        val name = adv.name.ifBlank { if (owner.isNotBlank()) "$owner's server" else "" }

        // Blank values are left out of realm entirely; entry's string helper treats a missing key
        // and a blank value the same way.
        val realm = JsonObject()
        if (name.isNotBlank()) realm.addProperty("name", name)
        if (adv.motd.isNotBlank()) realm.addProperty("motd", adv.motd)
        if (owner.isNotBlank()) realm.addProperty("owner", owner)

        return JsonObject().apply {
            addProperty("version", 1)
            add("realm", realm)
        }
    }

    /** Build a [RealmEntry] for [key]/[code] from a status response, compatible against [clientProtocol]. */
    fun entry(key: String, code: String, status: JsonObject, clientProtocol: Int): RealmEntry {
        val ns = status.getAsJsonObject(KEY)
        val realm = ns?.get("realm")?.takeIf { it.isJsonObject }?.asJsonObject
        // Flattens the description component and joins its lines with single spaces, so "A\n  B"
        // becomes "A B".
        val description = plainText(status.get("description")).lines().joinToString(" ") { it.trim() }.trim()
        // A missing or non-primitive protocol becomes -1, which makes compatible false unless
        // clientProtocol is also -1.
        val protocol = status.getAsJsonObject("version")?.get("protocol")
            ?.takeIf { it.isJsonPrimitive }?.asInt ?: -1
        // online holds only the ids present in players.sample; a missing or non-array sample gives
        // an empty list.
        val online = status.getAsJsonObject("players")?.get("sample")?.takeIf { it.isJsonArray }
            ?.let { sampleIds(it.asJsonArray) } ?: emptyList()
        return RealmEntry(
            key = key,
            address = code,
            name = string(realm, "name") ?: code,
            motd = string(realm, "motd") ?: description,
            owner = string(realm, "owner") ?: "",
            // Raw version name from the status response.
            version = status.getAsJsonObject("version")?.get("name")
                ?.takeIf { it.isJsonPrimitive }?.asString ?: "",
            compatible = protocol == clientProtocol,
            online = online
        )
    }

    /**
     * Keeps only ids that parse as UUIDs and are not all-zero. Non-object entries, missing or
     * non-primitive ids and unparseable strings are dropped.
     */
    private fun sampleIds(sample: JsonArray): List<UUID> = sample.mapNotNull { element ->
        element.takeIf { it.isJsonObject }?.asJsonObject?.get("id")
            ?.takeIf { it.isJsonPrimitive }?.asString
            ?.let { raw ->
                runCatching { UUID.fromString(raw) }.getOrNull()
                    ?.takeIf { it.mostSignificantBits != 0L || it.leastSignificantBits != 0L }
            }
    }

    /**
     * Returns null for missing, non-primitive or blank values, so callers can fall back with ?:.
     */
    private fun string(obj: JsonObject?, key: String): String? =
        obj?.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }

    /** Flatten a JSON text-component (or plain string) to its visible text. */
    fun plainText(element: JsonElement?): String {
        val out = StringBuilder()
        fun walk(e: JsonElement?) {
            if (e == null || e.isJsonNull) return
            when {
                e.isJsonPrimitive -> out.append(e.asString)
                e.isJsonArray -> e.asJsonArray.forEach { walk(it) }
                e.isJsonObject -> {
                    val o = e.asJsonObject
                    walk(o["text"])
                    // translate is used only when text is absent, and its key is appended as is.
                    if (!o.has("text")) walk(o["translate"])
                    walk(o["extra"])
                }
            }
        }
        walk(element)
        // Removes each § together with the character after it, so {"text":"§cHi","extra":["!"]}
        // becomes "Hi!".
        return out.toString().replace(Regex("§."), "")
    }
}
