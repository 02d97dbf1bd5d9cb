/*
 * Keeps a cache of status-ping answers for the servers in the config's joined list, keyed by a
 * normalized address. refresh pings each listed server on a four-thread daemon pool and writes
 * answers or offline placeholders into the cache. It also copies changed names back to the config.
 * current merges the config list with that cache. join adds an address to the config only after it
 * answers, and leave drops it from both the config and the cache.
 */
package io.github.jalnotor.noantifeatures.realms

import io.github.jalnotor.noantifeatures.config.ConfigManager
import io.github.jalnotor.noantifeatures.config.JoinedServerConfig
import java.net.InetSocketAddress
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Servers joined through an invite code, kept in the config and listed with the
 * answers of their status pings.
 */
object JoinedServers {

    /**
     * Resolves a joined entry's address to something the ping can run through.
     *
     * May be called on the ping workers rather than the caller's thread.
     */
    fun interface Resolver {
        /**
         * A null target counts as no answer, the same as a failed ping.
         */
        fun resolve(code: String): Target?
    }

    /**
     * @property socket where to connect.
     * @property host the host to put in the handshake.
     * @property port the port the handshake carries.
     */
    class Target(val socket: InetSocketAddress, val host: String, val port: Int)

    // Daemon threads that run the status pings.
    private val workers: ExecutorService = Executors.newFixedThreadPool(4) { task ->
        Thread(task, "NoAntiFeatures Realms ping").apply { isDaemon = true }
    }

    /**
     * Passed as the timeout, in milliseconds, to every StatusPing.ping call.
     */
    private const val TIMEOUT_MS = 3_000

    /** The last entry seen for each key. */
    private val latest = ConcurrentHashMap<String, RealmEntry>()

    /**
     * What the realms list draws from — every joined entry, answered or not.
     *
     * An entry that has never answered is shown as offline rather than left out.
     */
    fun current(): List<RealmEntry> =
        ConfigManager.config.realms.joined.map { latest[keyOf(it.address)] ?: offline(it) }

    /**
     * Pings every joined entry concurrently and returns [current] once they have all
     * finished or [waitMs] has passed.
     *
     * Pings that miss the wait keep running in background and still land in [latest].
     */
    fun refresh(resolver: Resolver, protocol: Int, waitMs: Long): List<RealmEntry> {
        // Pings run over a copy, so a join or leave during a refresh does not change which servers
        // are pinged.
        val servers = ConfigManager.config.realms.joined.toList()
        val pending = servers.map { server ->
            CompletableFuture.supplyAsync({
                val entry = ping(server.address, resolver, protocol)
                if (entry != null) {
                    latest[entry.key] = entry
                    // The name sync and save run on the worker thread, so a refresh can save the
                    // config once per renamed server.
                    if (entry.name != server.name) {
                        server.name = entry.name
                        ConfigManager.save()
                    }
                    entry
                } else {
                    // A failed ping overwrites the cache with an offline entry, so a server that
                    // went down stops showing its last answer.
                    offline(server).also { latest[it.key] = it }
                }
            }, workers)
        }
        // A timeout here is swallowed. For example, with waitMs 500 and a ping taking two seconds,
        // current() still shows that server's older cached entry or offline, and the late answer
        // lands afterwards.
        runCatching {
            CompletableFuture.allOf(*pending.toTypedArray()).get(waitMs, TimeUnit.MILLISECONDS)
        }
        return current()
    }

    /** An entry that has not answered. */
    private fun offline(server: JoinedServerConfig): RealmEntry {
        val address = server.address
        val key = keyOf(address)
        // A server with no stored name is shown under its address.
        val name = server.name.ifBlank { address }
        return RealmEntry(key, address, name, "Offline", "", "", false, false)
    }

    /** Unanswered and erroring both give null. */
    private fun ping(code: String, resolver: Resolver, protocol: Int): RealmEntry? = try {
        val target = resolver.resolve(code)
        if (target == null) {
            null
        } else {
            val response = StatusPing.ping(
                target.socket, target.host, target.port, protocol, TIMEOUT_MS
            )
            // The key comes from keyOf of the same address, so it matches the lookups in current,
            // join and leave.
            RealmStatus.entry(keyOf(code), code, response, protocol)
        }
    } catch (e: Exception) {
        // Failures are logged only at debug level and become null, so callers cannot tell an error
        // from no answer.
        LOGGER.debug("Status ping of {} failed: {}", code, e.toString())
        null
    }

    private val LOGGER: Logger = LoggerFactory.getLogger("noantifeatures")

    /** A stable list key for an entry. */
    fun keyOf(code: String): String = "joined|" + code.trim().lowercase(Locale.ROOT)

    /** True when [code] is a host address the status ping can reach. */
    @JvmStatic
    fun isAddress(code: String): Boolean {
        val trimmed = code.trim()
        // Whitespace or a slash anywhere rejects the code. For example, "localhost" and
        // "host:25565" pass, while the bare word "myrealm" fails.
        if (trimmed.isEmpty() || trimmed.any { it.isWhitespace() || it == '/' }) return false
        // Brackets, a dot, localhost or a port make an address; a bare word does not.
        return trimmed.startsWith("[") || trimmed.substringBeforeLast(':').contains('.') ||
            trimmed.substringBeforeLast(':').equals("localhost", ignoreCase = true) ||
            trimmed.contains(':')
    }

    /**
     * Pings [code] and, when it answers, adds it to the joined list. Blocking.
     *
     * @throws IllegalArgumentException when the code does not answer a status ping.
     */
    fun join(code: String, resolver: Resolver, protocol: Int): RealmEntry {
        // The trimmed form is what gets stored and pinged.
        val address = code.trim()
        val entry = ping(address, resolver, protocol) ?: throw IllegalArgumentException(
            "$address did not answer a status ping"
        )
        val joined = ConfigManager.config.realms.joined
        // Duplicates compare by key, so an address differing only in case or surrounding spaces is
        // not added twice, though the cache still takes the fresh answer.
        if (joined.none { keyOf(it.address) == entry.key }) {
            val server = JoinedServerConfig()
            server.address = address
            server.name = entry.name
            joined.add(server)
            ConfigManager.save()
        }
        latest[entry.key] = entry
        LOGGER.info("Joined {} ({}) through its invite code", address, entry.name)
        return entry
    }

    /** Removes a joined entry from the config and the cached answers. */
    fun leave(key: String) {
        val joined = ConfigManager.config.realms.joined
        // The config is saved only when an entry was removed, while the cached answer is dropped
        // either way.
        if (joined.removeIf { keyOf(it.address) == key }) ConfigManager.save()
        latest.remove(key)
    }
}
