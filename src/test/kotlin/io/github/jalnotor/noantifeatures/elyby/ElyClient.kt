/*
 * Test helper: a client set up against the Ely.by stand-in, with the users bob, alice and mallory
 * (password "pw-<name>"), and the steps a test takes as one of them: link, upload a skin, befriend.
 */
package io.github.jalnotor.noantifeatures.elyby

import io.github.jalnotor.noantifeatures.advert.Advert
import io.github.jalnotor.noantifeatures.advert.AdvertCodec
import io.github.jalnotor.noantifeatures.config.ConfigManager
import io.github.jalnotor.noantifeatures.features.Environment
import io.github.jalnotor.noantifeatures.features.McVersion
import io.github.jalnotor.noantifeatures.features.Platform
import org.junit.jupiter.api.Assertions.assertEquals
import standin.ElyByServer
import java.nio.file.Files
import java.nio.file.Path

class ElyClient(dir: Path) : AutoCloseable {
    val ely = ElyByServer(0, 3600).apply { listOf("bob", "alice", "mallory").forEach { addUser(it, "pw-$it", null) } }

    init {
        val url = "http://localhost:${ely.port()}"
        val config = dir.resolve("config.yml")
        Files.writeString(config, "elyby:\n  site-url: $url\n  accounts-url: $url\n  authserver-url: $url\n")
        ConfigManager.init(config, Environment(McVersion.parse("1.20.4"), Platform.CLIENT))
        ElyAccount.store = TokenStores.create(dir, false)
    }

    fun link(nickname: String) = assertEquals(LinkResult.Success, ElyAccount.link(nickname, "pw-$nickname", null))

    fun upload(nickname: String, advert: Advert) {
        link(nickname)
        val png = FilePart("file", "advert.png", "image/png", AdvertCodec.encode(advert))
        assertEquals(201, ElyAccount.site()!!.send("POST", "/api/legacy/skins", SiteBody.Multipart(emptyMap(), listOf(png))).status)
    }

    /** [a] asks, [b] confirms. */
    fun befriend(a: String, b: String) {
        link(a)
        assertEquals(true, ElyFriends.add(b))
        link(b)
        assertEquals(true, ElyFriends.add(a))
    }

    override fun close() {
        ElyAccount.unlink()
        ely.close()
    }
}
