/*
 * Keeps one advertising skin on an Ely.by account in step with the current config. Each run loads
 * the JSON state of the last upload, then either removes that skin when advertising is off or
 * compares the new advert against the state. When they differ, it encodes the advert to a PNG,
 * uploads it, deletes the previous skin and saves the new state. [start] must run first, since it
 * sets the state path and version and creates the single thread on which both the scheduled runs
 * and [reconcileNow] execute. Failures are logged by [problem], which warns only when the message
 * changes.
 */
package io.github.jalnotor.noantifeatures.advert

import com.google.gson.Gson
import com.google.gson.JsonParser
import io.github.jalnotor.noantifeatures.config.ConfigManager
import io.github.jalnotor.noantifeatures.elyby.ElyAccount
import io.github.jalnotor.noantifeatures.elyby.ElySite
import io.github.jalnotor.noantifeatures.elyby.FilePart
import io.github.jalnotor.noantifeatures.elyby.SiteBody
import io.github.jalnotor.noantifeatures.features.Features
import io.github.jalnotor.noantifeatures.realms.RealmStatus
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.slf4j.LoggerFactory

/**
 * Keeps one advertising skin on the linked Ely.by account, encoding this server's address,
 * and takes it down again when advertising is switched off.
 */
object AdvertPublisher {
    private val LOGGER = LoggerFactory.getLogger("noantifeatures")

    private const val FIRST_CHECK_SECONDS = 20L
    private const val INTERVAL_SECONDS = 600L

    /**
     * Captures the numeric id after "/skins/s" in an upload response body or Location URL, so
     * "/skins/s1234" yields 1234.
     */
    private val SKIN_ID = Regex("""/skins/s(\d+)""")

    /** What was last uploaded, kept so an unchanged advert never reuploads. */
    private class State(var skinId: Long = 0, var md5: String = "",
                        var fingerprint: String = "", var owner: String = "")

    /**
     * Non-null only between [start] and [stop]; while it is null, [reconcileNow] returns null and
     * nothing runs.
     */
    private var executor: ScheduledExecutorService? = null
    /**
     * Both lateinit values are set in [start] before the executor exists, so every reconcile sees
     * them initialised.
     */
    private lateinit var statePath: Path
    private lateinit var minecraftVersion: String

    /** the problem last reported, so one broken config is not a warning every interval */
    private var lastProblem: String? = null

    @Synchronized
    fun start(stateFile: Path, version: String) {
        // A second [start] is a no-op, so a different stateFile or version is ignored until [stop]
        // is called.
        if (executor != null) return
        statePath = stateFile
        minecraftVersion = version

        // The thread is a daemon, so a pending check never keeps the JVM alive.
        val service = Executors.newSingleThreadScheduledExecutor { Thread(it, "NoAntiFeatures Ely.by advertising").apply { isDaemon = true } }
        // one thread means a slow upload cannot overlap the next check, and fixed delay means
        // a failure is retried on the same cadence as a success
        service.scheduleWithFixedDelay({ reconcileSafely() },
            FIRST_CHECK_SECONDS, INTERVAL_SECONDS, TimeUnit.SECONDS)
        executor = service
    }

    @Synchronized
    fun stop() {
        // shutdownNow interrupts an upload in progress, and a later [start] builds a fresh
        // executor.
        executor?.shutdownNow()
        executor = null
    }

    /**
     * Check and fix the advert now, off the calling thread.
     * Safe to call before [start]: it does nothing.
     */
    fun reconcileNow(): Future<*>? = executor?.submit { reconcileSafely() }

    private fun reconcileSafely() {
        try {
            reconcile()
        } catch (e: UnsupportedOperationException) {
            problem("Ely.by account support is not available yet; not advertising")
        } catch (e: Exception) {
            problem("Ely.by advertising failed: $e")
        }
    }

    private fun reconcile() {
        val advertising = ConfigManager.config.elyby.advertise
        // Null covers three cases: no file, an unreadable file, or a skinId of 0 or less. In each
        // case there is nothing to remove or compare against.
        val state = loadState()
        // the owner remembered from the last upload is known before any login
        if (state != null) RealmStatus.knownOwner = state.owner

        // Only advertises while the feature is on, the account is linked, and there's an address to publish
        val wanted = Features.ELYBY_ADVERTISE.isActive && advertising.address.isNotBlank()
        if (!wanted) {
            // If removal fails, the state file stays, so the next interval tries again.
            if (state != null) remove(state)
            return
        }
        if (!ElyAccount.isLinked()) {
            problem("Ely.by advertising is on but no Ely.by account is linked")
            return
        }
        val site = ElyAccount.site()
        if (site == null) {
            problem("Ely.by advertising: could not log in to ely.by")
            return
        }
        // The nickname from the live login replaces the remembered owner.
        RealmStatus.knownOwner = site.nickname

        val address = advertising.address.trim()
        val advert = Advert(
            address = address,
            port = advertising.port,
            name = advertising.name.ifBlank { "${site.nickname}'s server" },
            motd = advertising.motd,
            version = minecraftVersion,
            owner = site.nickname,
            published = System.currentTimeMillis() / 1000,
        )

        // Already listed and still right: nothing to upload
        if (state != null && state.fingerprint == advert.fingerprint && state.owner == site.nickname
            && stillListed(state)) {
            // Clearing this means a fault that comes back after a success is warned about again
            // rather than logged at debug.
            lastProblem = null
            return
        }

        val png = AdvertCodec.encode(advert)
        // The hash is stored in the state and also lets [upload] and [stillListed] find the skin
        // by its content.
        val md5 = md5(png)
        val skinId = upload(site, png, md5)
        if (skinId != null) {
            LOGGER.info("Advertising {} on ely.by as skin {} of {}", advert.hostAndPort, skinId, site.nickname)
        } else {
            problem("Ely.by advertising: upload was not accepted")
            return
        }

        // One advert per account. Delete the old one only once the new one is up, so the
        // failure mode is a brief duplicate and never a moment with no advert at all. When this
        // account's old skin can't be deleted, the new one comes down again and the kept state has
        // the next run retry; another account's skin can't be deleted from this one.
        if (state != null && state.skinId != skinId) {
            val deleted = try { delete(site, state.skinId) } catch (e: IOException) { false }
            if (!deleted && state.owner == site.nickname) {
                delete(site, skinId)
                problem("Ely.by advertising: could not delete the previous skin ${state.skinId}")
                return
            }
        }
        // State is written only after an accepted upload, so a failed upload leaves the old state
        // to compare against next time.
        saveState(State(skinId, md5, advert.fingerprint, site.nickname))
        lastProblem = null
    }

    /** Take the advert down when the feature is switched off or the address cleared. */
    private fun remove(state: State) {
        val site = if (ElyAccount.isLinked()) ElyAccount.site() else null
        // No else branch: when [delete] returns false, the state file is kept and removal is
        // retried on the next run.
        when {
            site == null -> problem("Ely.by advertising is off but the old advert can't be removed: no linked account")
            delete(site, state.skinId) -> {
                LOGGER.info("Removed the ely.by advertising skin {}", state.skinId)
                Files.deleteIfExists(statePath)
            }
        }
    }

    /**
     * Is the remembered advert still among the owner's uploads? If it cannot be read, the advert
     * is left alone: Ely.by can be unreachable without the advert being gone.
     */
    private fun stillListed(state: State): Boolean = try {
        // Either the id or the content hash is enough to count as listed.
        SkinCatalog.uploads(state.owner).any { it.id == state.skinId || it.md5 == state.md5 }
    } catch (e: Exception) {
        // Any failure to read the catalog counts as still listed, so nothing is reuploaded.
        true
    }

    private fun upload(site: ElySite, png: ByteArray, md5: String): Long? {
        val response = site.send(
            method = "POST",
            path = "/api/legacy/skins",
            body = SiteBody.Multipart(
                fields = emptyMap(),
                files = listOf(FilePart("file", "noantifeatures-advert.png", "image/png", png)),
            ),
        )
        // Any status outside 2xx gives null, and [reconcile] then reports the upload as not
        // accepted.
        if (response.status !in 200..299) {
            LOGGER.warn("ely.by rejected the advertising skin: HTTP {} {}", response.status, response.body.take(300))
            return null
        }

        // The body can report an error even with a 2xx status
        errorOf(response.body)?.let { LOGGER.warn("ely.by answered the upload with: {}", it) }

        // The id is looked for in the response body first, then in the first Location header URL
        // that matches. Only if both fail is the account's catalog searched for an upload with the
        // same MD5.
        SKIN_ID.find(response.body)?.let { return it.groupValues[1].toLong() }
        response.headers.entries.firstOrNull { it.key.equals("Location", ignoreCase = true) }?.value
            ?.firstNotNullOfOrNull { url -> SKIN_ID.find(url) }
            ?.let { return it.groupValues[1].toLong() }

        // Asks for the id only as a fallback, matched by content among the account's own uploads.
        return SkinCatalog.uploads(site.nickname).firstOrNull { it.md5 == md5 }?.id
    }

    private fun delete(site: ElySite, skinId: Long): Boolean {
        val response = site.send("DELETE", "/api/legacy/skins/$skinId")
        // A 404 counts as gone, so a skin already deleted elsewhere does not block removal or a
        // state change.
        val gone = response.status in 200..299 || response.status == 404
        if (!gone) LOGGER.warn("Could not delete ely.by skin {}: HTTP {} {}", skinId, response.status, response.body.take(300))
        return gone
    }

    private fun errorOf(body: String): String? = try {
        // Invalid JSON or a non-object body throws and yields null. For {"error":"bad","text":"too
        // big"} the result is "bad: too big". An error value containing "success" is not counted
        // as an error.
        val json = JsonParser.parseString(body).asJsonObject
        json.get("error")?.takeIf { it.isJsonPrimitive }?.asString
            ?.takeIf { !it.contains("success") }
            ?.let { error -> listOfNotNull(error, json.get("text")?.asString).joinToString(": ") }
    } catch (e: Exception) {
        null
    }

    private fun problem(message: String) {
        // Repeating the same message drops it to debug, so a steady fault warns only once.
        if (message != lastProblem) LOGGER.warn(message) else LOGGER.debug(message)
        lastProblem = message
    }

    private fun loadState(): State? = try {
        if (Files.exists(statePath)) {
            val raw = String(Files.readAllBytes(statePath), StandardCharsets.UTF_8)
            // Gson gives null for an empty file. A missing skinId defaults to 0, which the filter
            // treats as no state.
            Gson().fromJson(raw, State::class.java)?.takeIf { it.skinId > 0 }
        } else {
            null
        }
    } catch (e: Exception) {
        LOGGER.warn("Ignoring unreadable {}: {}", statePath, e.toString())
        null
    }

    private fun saveState(state: State) {
        // Creates missing parent directories; the write then replaces any previous contents of the
        // file.
        statePath.parent?.let { Files.createDirectories(it) }
        Files.write(statePath, Gson().toJson(state).toByteArray(StandardCharsets.UTF_8))
    }

    private fun md5(bytes: ByteArray): String =
        MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
}
