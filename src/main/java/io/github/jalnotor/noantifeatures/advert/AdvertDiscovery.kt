/*
 * Finds the servers advertised by the player and their Ely.by friends. refresh hands discover to a
 * single-thread executor. discover fans skin listing out to a worker pool, one task per account,
 * and decodes each skin through a shared memo map. It then keeps the newest advert per key, sorts
 * them, and publishes the list to a volatile field. The memo map is seeded once from a
 * tab-separated cache file and rewritten after every discovery, so unchanged skins are not
 * downloaded again. cacheFile must be set before the first discovery, because loadCache runs only
 * once even when it is null.
 */
package io.github.jalnotor.noantifeatures.advert

import io.github.jalnotor.noantifeatures.elyby.ElyFriends
import io.github.jalnotor.noantifeatures.elyby.FriendStatus
import org.slf4j.LoggerFactory
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import java.util.Optional
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Finds the servers your friends publish, by listing their Ely.by skins and decoding the published
 * addresses out of them.
 */
object AdvertDiscovery {
    private val LOGGER = LoggerFactory.getLogger("noantifeatures")

    /** Re-reading every friend costs a skin-list request each, which is worth skipping between visits. */
    private const val REFRESH_INTERVAL_MS = 5 * 60_000L

    /** Where decoded advertised servers survive between launches. */
    @JvmStatic var cacheFile: Path? = null

    /** One thread serialises discovery; the expensive work happens on [workers]. */
    private val executor =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "NoAntiFeatures Realms discovery").apply { isDaemon = true }
        }

    /** A skin is cheap to fetch and a friends list has to be walked in full, so this is parallel. */
    private val workers =
        Executors.newFixedThreadPool(8) { runnable ->
            Thread(runnable, "NoAntiFeatures Realms discovery worker").apply { isDaemon = true }
        }

    /**
     * Written by the discovery thread and read by any caller without a lock, so a reader always
     * sees a whole list, either the old one or the new one.
     */
    @Volatile private var adverts: List<Advert> = emptyList()
    @Volatile private var lastRefresh = 0L
    /**
     * lastNickname and pending are touched only inside the synchronized refresh.
     */
    private var lastNickname: String? = null
    private var pending: CompletableFuture<List<Advert>>? = null

    /** Decoded adverts keyed by skin MD5 (or URL when there is none), so an unchanged skin costs nothing to revisit. */
    private val decoded = ConcurrentHashMap<String, Optional<Advert>>()

    /** Whether [cacheFile] has been folded into [decoded] yet this launch. */
    private var cacheLoaded = false

    /**
     * Used only from discover, which always runs on the single executor thread, so a plain field
     * is enough.
     */
    private var friendsUnavailableLogged = false

    /** Returns whatever is known, recent or not, without waiting. */
    @JvmStatic fun current(): List<Advert> = adverts

    /**
     * Starts a refresh if enough time has passed, or unconditionally when [force] is set. Returns the
     * refresh in progress either way, so a caller that must wait can, and one that must not can ignore it.
     */
    @Synchronized fun refresh(nickname: String, force: Boolean = false): CompletableFuture<List<Advert>> {
        // An unfinished refresh is shared whatever the nickname or force flag, so a second caller
        // joins it instead of queuing another run.
        pending?.takeIf { !it.isDone }?.let { return it }

        // lastRefresh moves only when discover completes, so a failed run is retried on the next
        // call. For example, a refresh that finished at minute 0 is reused at minute 4 for the
        // same name, but not at minute 6 or for another name.
        val recent = nickname == lastNickname && System.currentTimeMillis() - lastRefresh < REFRESH_INTERVAL_MS
        if (recent && !force) return CompletableFuture.completedFuture(adverts)

        lastNickname = nickname
        return CompletableFuture.supplyAsync({ discover(nickname) }, executor).also { pending = it }
    }

    /**
     * Refreshes and waits up to [timeoutMs]. On a timeout or a failure, returns the adverts known so far.
     */
    @JvmStatic fun await(nickname: String, timeoutMs: Long): List<Advert> =
        try {
            // Never forces, so within the interval this returns the previous list at once.
            refresh(nickname).get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            // The timeout does not cancel discovery; its result reaches current() once it
            // finishes.
            adverts
        } catch (e: Exception) {
            LOGGER.warn("Ely.by Realms discovery failed", e)
            adverts
        }

    private fun discover(nickname: String): List<Advert> {
        loadCache()

        // Case-folded, so the friends list cannot relist an account that is already first.
        val people = linkedMapOf(nickname.lowercase() to nickname)
        // Keys are lower-cased and insertion order is kept, so "Steve" stays first and a friend
        // listed as "steve" is dropped.
        for (friend in friends(nickname)) people.putIfAbsent(friend.lowercase(), friend)

        // advertsOf catches its own failures, so one account's error yields an empty list rather
        // than failing the join. If two adverts share a key with published 10 and 20, the one with
        // 20 is kept. In the sort, false orders before true, so the player's own adverts come
        // first.
        val adverts =
            people.values
                .map { person -> CompletableFuture.supplyAsync({ advertsOf(person) }, workers) }
                .flatMap { it.join() }
                // Adverts with the same key are the same server; the latest published one wins.
                .groupBy { it.key }
                .values
                .map { versions -> versions.maxBy { it.published } }
                // You first, then your friends, each in their own order, so the list does not reshuffle
                // when a refresh lands.
                .sortedWith(
                    compareBy(
                        { !it.owner.equals(nickname, ignoreCase = true) },
                        { it.owner.lowercase() },
                        { it.name.lowercase() },
                    )
                )

        this.adverts = adverts
        lastRefresh = System.currentTimeMillis()
        // Writes every memo entry, including entries loaded from earlier launches that this run
        // never revisited.
        saveCache()

        LOGGER.debug("Ely.by Realms: {} advertised server(s) from {} account(s)", adverts.size, people.size)
        return adverts
    }

    /**
     * Nicknames of online and offline friends, or the empty list when that is unknown.
     */
    private fun friends(nickname: String): List<String> =
        try {
            // Friends with any status other than ONLINE or OFFLINE are left out.
            ElyFriends.of(nickname).filter { it.status == FriendStatus.ONLINE || it.status == FriendStatus.OFFLINE }
                .map { it.nickname }
        } catch (e: UnsupportedOperationException) {
            // This notice is logged once per launch; later calls quietly return no friends.
            if (!friendsUnavailableLogged) {
                LOGGER.info("Ely.by friends are not available yet; Realms only lists your own servers")
                friendsUnavailableLogged = true
            }
            emptyList()
        } catch (e: Exception) {
            LOGGER.warn("Could not load Ely.by friends of {}: {}", nickname, e.toString())
            emptyList()
        }

    internal fun advertsOf(nickname: String): List<Advert> =
        try {
            // Skins without an advert, and skins whose download failed, both come back null and
            // are dropped here.
            SkinCatalog.uploads(nickname).mapNotNull { decode(it) }
                // Never let one person's skins advertise another's server.
                .filter { it.owner.equals(nickname, ignoreCase = true) }
        } catch (e: Exception) {
            LOGGER.warn("Could not list Ely.by skins of {}: {}", nickname, e.toString())
            emptyList()
        }

    private fun decode(entry: SkinEntry): Advert? {
        // Keyed by MD5 where known, falling back to the URL.
        val key = entry.md5 ?: entry.url

        // A stored empty Optional means the image is known to carry no advert, so it returns null
        // without downloading again.
        decoded[key]?.let {
            return it.orElse(null)
        }

        val advert =
            try {
                AdvertCodec.decode(SkinCatalog.download(entry.url))
            } catch (e: IOException) {
                // Not cached, so a failed download is retried on the next refresh.
                LOGGER.debug("Could not download {}: {}", entry.url, e.toString())
                return null
            }
        // An image without an advert decodes to nothing; remember that too.
        decoded[key] = Optional.ofNullable(advert)
        return advert
    }

    private fun loadCache() {
        if (cacheLoaded) return
        // The flag is set before reading, so a missing or unreadable file is not tried again
        // during this launch.
        cacheLoaded = true

        val file = cacheFile ?: return
        try {
            if (!Files.exists(file)) return

            for (line in Files.readAllLines(file, StandardCharsets.UTF_8)) {
                // Two columns: key, payload. Lines without both are skipped.
                val parts = line.split('\t', limit = 2)
                if (parts.size != 2) continue

                val key = parts[0]
                val payload = parts[1]

                // "-" is the marker saveCache writes for an empty Optional.
                val advert =
                    if (payload == "-") null
                    else AdvertPayload.read(Base64.getDecoder().decode(payload))

                decoded[key] = Optional.ofNullable(advert)
            }
        } catch (e: Exception) {
            // An error on any line abandons the rest of the file, but entries already read stay in
            // the map.
            LOGGER.debug("Ignoring unreadable Realms cache {}: {}", file, e.toString())
        }
    }

    private fun saveCache() {
        val file = cacheFile ?: return
        try {
            val lines =
                decoded.entries.map { (key, advert) ->
                    val payload = advert.map { Base64.getEncoder().encodeToString(AdvertPayload.write(it)) }.orElse("-")
                    "$key\t$payload"
                }
            file.parent?.let { Files.createDirectories(it) }
            // Replaces the whole file with the current map contents.
            Files.write(file, lines, StandardCharsets.UTF_8)
        } catch (e: IOException) {
            LOGGER.debug("Could not write Realms cache {}: {}", file, e.toString())
        }
    }
}
