/*
 * The plug-in's Ely.by jobs in the stand-in Paper server against the Ely.by stand-in: linking from
 * the console, advertising through a skin, and a forgotten session or revoked login.
 */
package io.github.jalnotor.noantifeatures.paper

import io.github.jalnotor.noantifeatures.advert.AdvertCodec
import io.github.jalnotor.noantifeatures.advert.AdvertPublisher
import io.github.jalnotor.noantifeatures.advert.SkinCatalog
import io.github.jalnotor.noantifeatures.config.ConfigManager
import io.github.jalnotor.noantifeatures.elyby.ElyAccount
import io.github.jalnotor.noantifeatures.realms.StatusPing
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.ElyByServer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions

/**
 * ElyAccount is process-wide, so close unlinks it before the servers go down. That stops a token
 * or login from carrying over into the next test.
 */
class ElyByPaperIT {
    @TempDir
    lateinit var dir: Path
    private val paper by lazy { StandInPaper(dir) }
    private var ely: ElyByServer? = null

    private fun start(accessSeconds: Int = 3600, address: String = ""): StandInPaper {
        // Port 0 picks a free port, and access tokens last accessSeconds. carol's third argument
        // is the code given with her link further down, and bob has none.
        ely = ElyByServer(0, accessSeconds).apply { addUser("bob", "secret", null); addUser("carol", "pw", "123456") }
        val url = "http://localhost:${ely!!.port()}"
        // All three Ely.by URLs point at the one test server. A blank advertise address, the
        // default here, advertises nothing.
        paper.start(config = "elyby:\n  site-url: $url\n  accounts-url: $url\n  authserver-url: $url\n" +
            "  advertise:\n    address: '$address'\n    motd: hello\n")
        return paper
    }

    /** Runs a console line and waits for the answer that starts with [answer]. */
    private fun console(line: String, answer: String): String {
        // Cleared so that the wait and the returned last message come only from this command.
        paper.console.messages.clear()
        paper.server!!.dispatch(paper.console, line)
        // The answer may arrive later on another thread, so this polls for up to 5 s.
        paper.within(5_000) { paper.console.messages.any { it.startsWith(answer) } }
        return paper.console.messages.last()
    }

    /**
     * The file where the plug-in keeps the refresh token.
     */
    private val token get() = paper.dir.resolve("plugins/NoAntiFeatures/noantifeatures-elyby.token")

    @AfterEach
    fun close() {
        ElyAccount.unlink()
        paper.close()
        ely?.close()
    }

    @Test
    fun `the console links and unlinks an account, asking for 2FA where needed`() {
        start()
        assertEquals("Ely.by link failed: Wrong password", console("noantifeatures elyby link bob nope", "Ely.by link"))
        assertEquals("Ely.by account bob linked; only a refresh token was stored.",
            console("noantifeatures elyby link bob secret", "Ely.by account"))
        // The token file is readable and writable by its owner only. Its content is 32 characters
        // long.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(token)))
        assertEquals(32, Files.readString(token).length)
        assertTrue(Files.readString(paper.configFile).contains("username: bob"))
        assertEquals("An Ely.by account is linked.", console("noantifeatures elyby status", "An"))

        // Without the code, carol's TotpRequired result is shown as a usage hint with the code
        // slot.
        assertEquals("This account uses 2FA: /noantifeatures elyby link carol <password> <code>",
            console("noantifeatures elyby link carol pw", "This account"))
        assertTrue(console("noantifeatures elyby link carol pw 123456", "Ely.by account").contains("carol linked"))

        assertEquals("Ely.by account unlinked.", console("noantifeatures elyby unlink", "Ely.by account"))
        assertFalse(Files.exists(token))
        assertTrue(Files.readString(paper.configFile).contains("username: ''"))
        // Unlinking also ends carol's login at Ely.by. That can happen after the answer, so this
        // polls for up to 5 s.
        assertTrue(paper.within(5_000) { ely!!.liveLogins("carol") == 0L })
    }

    @Test
    fun `a linked account advertises the server in a skin and keeps it in step`() {
        start(address = "play.example.org")
        console("noantifeatures elyby link bob secret", "Ely.by account")
        // reconcileNow returns a future, and !! asserts that a job was started. get waits until
        // the upload is done.
        AdvertPublisher.reconcileNow()!!.get()
        val first = SkinCatalog.uploads("bob").single()
        val advert = AdvertCodec.decode(SkinCatalog.download(first.url))!!
        // The name is not configured and comes out as "bob's server" from the linked account. The
        // version is the server's 1.20.4, and the port defaults to 25565.
        assertEquals(listOf("play.example.org", 25565, "bob's server", "hello", "1.20.4", "bob"),
            listOf(advert.address, advert.port, advert.name, advert.motd, advert.version, advert.owner))
        assertTrue(Files.exists(paper.dir.resolve("plugins/NoAntiFeatures/advert.json")))
        val port = paper.server!!.statusPort
        val status = StatusPing.ping(InetSocketAddress("localhost", port), "localhost", port, 765, 3_000)
        // The status response carries the advertised realm with bob as owner, read through a real
        // status ping.
        assertEquals("bob", status.getAsJsonObject("noantifeatures").getAsJsonObject("realm")["owner"].asString)

        AdvertPublisher.reconcileNow()!!.get()
        // A second reconcile with nothing changed keeps the same upload id, so an unchanged
        // fingerprint causes no re-upload.
        assertEquals(listOf(first.id), SkinCatalog.uploads("bob").map { it.id })

        // Changing the motd changes the fingerprint. The next reconcile uploads a new skin, and
        // single shows the old one was removed.
        ConfigManager.config.elyby.advertise.motd = "changed"
        AdvertPublisher.reconcileNow()!!.get()
        val second = SkinCatalog.uploads("bob").single()
        assertNotEquals(first.id, second.id)
        assertEquals("changed", AdvertCodec.decode(SkinCatalog.download(second.url))!!.motd)

        // A blank address removes the skin and the advert.json record.
        ConfigManager.config.elyby.advertise.address = ""
        AdvertPublisher.reconcileNow()!!.get()
        assertTrue(SkinCatalog.uploads("bob").isEmpty())
        assertFalse(Files.exists(paper.dir.resolve("plugins/NoAntiFeatures/advert.json")))
    }

    @Test
    fun `advertising with no linked account warns once`() {
        start(address = "play.example.org")
        // stderr is captured to count the warning, and restored in finally even if a reconcile
        // throws.
        val err = ByteArrayOutputStream()
        val original = System.err
        System.setErr(PrintStream(err, true))
        try {
            repeat(2) { AdvertPublisher.reconcileNow()!!.get() }
        } finally {
            System.setErr(original)
        }
        // Two reconciles without a linked account write the warning only once.
        assertEquals(1, err.toString().lines().count { it.contains("Ely.by advertising is on but no Ely.by account is linked") })
    }

    @Test
    fun `a forgotten session logs in again and a revoked login unlinks`() {
        // 30-second access tokens, so the session recovery below runs with short-lived tokens.
        start(accessSeconds = 30)
        console("noantifeatures elyby link bob secret", "Ely.by account")
        val site = ElyAccount.site()!!
        // The server drops every site session. The site object obtained before must log in again
        // by itself.
        ely!!.forgetSessions()
        // Without a session this is 401; logged in again, the missing skin is 404.
        assertEquals(404, site.send("DELETE", "/api/legacy/skins/999").status)

        console("noantifeatures elyby link bob secret", "Ely.by account")
        // With the login revoked, site() returns null, the account counts as unlinked and the
        // token file is deleted.
        ely!!.revokeLogins("bob")
        assertNull(ElyAccount.site())
        assertFalse(ElyAccount.isLinked())
        assertFalse(Files.exists(token))
    }
}
