/*
 * The Realms answers built from entries, and the status block that a server advertises read back
 * into an entry.
 */
package io.github.jalnotor.noantifeatures.realms

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.github.jalnotor.noantifeatures.advert.RealmsJson
import io.github.jalnotor.noantifeatures.config.ConfigManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/**
 * The RealmEntry arguments, in order, are key, address, name, motd, owner, version and compatible,
 * as the assertions read them back.
 */
class RealmsJsonTest {
    private val bob = RealmEntry("joined|bob", "bob.example:25565", "Bob's", "hi", "bob", "1.20.4", true)
    private val alice = RealmEntry("joined|alice", "alice.example:25570", "Alice's", "yo", "alice", "1.20.1", false)

    @Test
    fun `answer lists, joins and shows the entries and nothing else`() {
        val list = JsonParser.parseString(RealmsJson.answer("worlds", listOf(bob, alice), "1.20.4")).asJsonObject
        assertEquals(listOf("Bob's", "Alice's"), list.getAsJsonArray("servers").map { it.asJsonObject["name"].asString })
        // Alice's entry, the incompatible one, is listed with her version added to her motd in
        // parentheses: yo and 1.20.1 give yo (1.20.1).
        assertEquals("yo (1.20.1)", list.getAsJsonArray("servers")[1].asJsonObject["motd"].asString)

        // The same id serves both the join path and the world path, and each answers for Alice,
        // not Bob.
        val id = RealmsJson.idFor(alice)
        val join = RealmsJson.answer("worlds/v1/$id/join/pc", listOf(bob, alice), "1.20.4")
        assertEquals("alice.example:25570", JsonParser.parseString(join).asJsonObject["address"].asString)
        val world = RealmsJson.answer("worlds/$id", listOf(bob, alice), "1.20.4")
        assertEquals("Alice's", JsonParser.parseString(world).asJsonObject["name"].asString)

        // An id that matches no entry, or a path the builder does not know, gives null instead of
        // an answer.
        assertNull(RealmsJson.answer("worlds/v1/-1/join/pc", listOf(bob), "1.20.4"))
        assertNull(RealmsJson.answer("unknown/path", listOf(bob), "1.20.4"))
    }

    @Test
    fun `the advertised block reads back as the same realm`() {
        // The advertise settings are shared config, changed in place; finally puts them back so
        // that other tests do not see Carol's values.
        val advertise = ConfigManager.config.elyby.advertise
        advertise.name = "Carol's realm"
        advertise.motd = "welcome"
        advertise.owner = "carol"
        try {
            // The block is stored under RealmStatus.KEY, as in a server's status JSON; entry takes
            // the key and address from its arguments and name, motd and owner from the block.
            val status = JsonObject().apply { add(RealmStatus.KEY, RealmStatus.block()) }
            val entry = RealmStatus.entry("joined|x", "x.example", status, 765)
            assertEquals(listOf("Carol's realm", "welcome", "carol", "x.example"),
                listOf(entry.name, entry.motd, entry.owner, entry.address))
        } finally {
            advertise.name = ""; advertise.motd = ""; advertise.owner = ""
        }
    }
}
