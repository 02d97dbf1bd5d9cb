/*
 * The client's Ely.by calls against the Ely.by stand-in: friend lists and changes, nickname and
 * profile lookups with their caches, and the token stores.
 */
package io.github.jalnotor.noantifeatures.elyby

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.util.UUID

class ElyLookupsIT {
    @TempDir
    lateinit var dir: Path
    /**
     * Lazy for the TempDir. start links bob before each test, so the ElyFriends calls act as the
     * last linked account.
     */
    private val client by lazy { ElyClient(dir) }

    @BeforeEach
    fun start() = client.link("bob")

    @AfterEach
    fun close() = client.close()

    @Test
    fun `friends are listed with their status, added, confirmed and removed`() {
        assertTrue(ElyFriends.add("alice"))
        // The user ids 1, 2 and 3 follow the order in which ElyClient added bob, alice and
        // mallory. An unanswered request shows as OUTGOING.
        assertEquals(listOf(ElyFriend("alice", 2, FriendStatus.OUTGOING)), ElyFriends.mine())
        // Befriending one's own account returns false.
        assertFalse(ElyFriends.add("bob"))

        client.link("alice")
        // Now linked as alice, bob's unconfirmed request shows as INCOMING.
        assertEquals(listOf(ElyFriend("bob", 1, FriendStatus.INCOMING)), ElyFriends.of("alice"))
        assertTrue(ElyFriends.add("bob"))
        // Once alice confirms, bob's list shows alice as a friend with ONLINE status.
        assertEquals(listOf(ElyFriend("alice", 2, FriendStatus.ONLINE)), ElyFriends.of("bob"))

        // Still linked as alice. After the removal, alice's own list is empty.
        assertTrue(ElyFriends.remove("bob"))
        assertEquals(emptyList<ElyFriend>(), ElyFriends.mine())
    }

    @Test
    fun `nicknames and profiles resolve once and are then cached`() {
        // "al" is only the start of alice's nickname and resolves to null, so lookups match whole
        // nicknames.
        assertNull(ElyUsers.idOf("al"))
        assertEquals(3L, ElyUsers.idOf("mallory"))
        // The result keys are lower case whatever case was asked, and a name with no profile has
        // no key at all.
        val ids = ElyProfiles.idsOf(listOf("Bob", "ALICE", "nobody"))
        assertEquals(setOf("bob", "alice"), ids.keys)
        assertEquals("alice", ElyProfiles.nameOf(ids.getValue("alice")))
        assertNull(ElyProfiles.nameOf(UUID(1, 2)))

        // With the test Ely.by server closed, the lookups below can only be answered from the
        // caches, also for differently cased names.
        client.ely.close()
        assertEquals(3L, ElyUsers.idOf("Mallory"))
        assertEquals(ids, ElyProfiles.idsOf(listOf("bob", "Alice")))
    }

    @Test
    fun `the file store keeps a token, and a preferred keyring that is missing falls back to it`() {
        val dir = dir.resolve("tokens")
        // Each create makes a new store, so a token one store saves must reach the next through
        // the directory.
        TokenStores.create(dir, false).save("refresh-1")
        assertEquals("refresh-1", TokenStores.create(dir, false).load())
        TokenStores.create(dir, false).clear()
        assertNull(TokenStores.create(dir, false).load())

        // true asks for the keyring. Where that is unavailable, the token lands in the file, where
        // a file-only store reads it.
        TokenStores.create(dir, true).save("refresh-2")
        assertEquals("refresh-2", TokenStores.create(dir, false).load())
    }
}
