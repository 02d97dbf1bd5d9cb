/*
 * Advert discovery against the Ely.by stand-in: the player's and friends' adverts, whom an advert
 * may speak for, the newer of two, the refresh interval, and the cache file across launches.
 */
package io.github.jalnotor.noantifeatures.advert

import io.github.jalnotor.noantifeatures.elyby.ElyClient
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64

class AdvertDiscoveryIT {
    @TempDir
    lateinit var dir: Path
    /**
     * Lazy, so JUnit has injected the TempDir before ElyClient writes its config and token store
     * into it.
     */
    private val client by lazy { ElyClient(dir) }

    @AfterEach
    fun close() = client.close()

    private fun advert(host: String, owner: String, published: Long = 100, motd: String = "") =
        Advert(host, 25565, "$owner's", motd, "1.20.4", owner, published)

    @Test
    fun `the player's and friends' adverts are found, newest first per server, and cached`() {
        // bob and alice become confirmed friends. mallory stays unconnected, which is why
        // m.example is absent from the result below.
        client.befriend("bob", "alice")
        client.upload("bob", advert("b.example", "bob", 100, "old"))
        client.upload("bob", advert("b.example", "bob", 200, "new"))
        client.upload("alice", advert("a.example", "alice"))
        // alice uploads an advert that names bob as owner. fake.example is missing from the
        // expected list, so an advert whose owner is not the uploading account is not taken.
        client.upload("alice", advert("fake.example", "bob"))
        client.upload("mallory", advert("m.example", "mallory"))
        client.link("bob")
        // Set before the first discovery so that the adverts found are written to this file. The
        // rewrite further down depends on that.
        AdvertDiscovery.cacheFile = dir.resolve("realms-cache.tsv")

        val found = AdvertDiscovery.await("bob", 10_000)
        // b.example appears once, with motd "new", so the later-published of two adverts for the
        // same server wins. bob's own server is listed before his friend's.
        assertEquals(listOf("b.example" to "new", "a.example" to ""), found.map { it.address to it.motd })

        client.upload("alice", advert("a2.example", "alice"))
        // Without force, the earlier result comes back unchanged even after alice's new upload,
        // because the refresh interval has not passed.
        assertEquals(found, AdvertDiscovery.await("bob", 10_000))
        // force ignores the interval, so a2.example is now found as well: 3 servers.
        assertEquals(3, AdvertDiscovery.refresh("bob", force = true).get().size)

        // A new launch: the memo is empty and the cache file is read again, instead of the PNGs.
        val cache = dir.resolve("realms-cache.tsv")
        val cached = Base64.getEncoder().encodeToString(AdvertPayload.write(advert("a.example", "alice", motd = "cached")))
        // Each cache line is a key, a tab, then a Base64 AdvertPayload. Only the a.example line is
        // replaced, with the same advert but motd "cached".
        val lines = Files.readAllLines(cache).map { line ->
            val advert = AdvertPayload.read(Base64.getDecoder().decode(line.substringAfter('\t')))
            if (advert?.address == "a.example") line.substringBefore('\t') + "\t" + cached else line
        }
        Files.write(cache, lines)
        // Reflection resets the private static cacheLoaded flag and clears the decoded memo, as a
        // new launch would, so the file is read again.
        AdvertDiscovery::class.java.getDeclaredField("cacheLoaded").apply { isAccessible = true }.setBoolean(null, false)
        (AdvertDiscovery::class.java.getDeclaredField("decoded").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The motd "cached" can only have come from the edited file, not from alice's skin PNG.
        assertEquals("cached", AdvertDiscovery.refresh("bob", force = true).get().single { it.address == "a.example" }.motd)
    }
}
