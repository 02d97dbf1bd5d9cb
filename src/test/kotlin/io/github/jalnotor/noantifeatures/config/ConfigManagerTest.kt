/*
 * ConfigManager against real config files: what a first start writes, and how the file's toggles,
 * master switch and profile decide Features.isActive.
 */
package io.github.jalnotor.noantifeatures.config

import io.github.jalnotor.noantifeatures.features.Environment
import io.github.jalnotor.noantifeatures.features.Features
import io.github.jalnotor.noantifeatures.features.McVersion
import io.github.jalnotor.noantifeatures.features.Platform
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/**
 * ConfigManager is process-wide, so every test calls init again. Each version gets its own
 * subfolder, so one test's file never meets another's.
 */
class ConfigManagerTest {
    @TempDir
    lateinit var dir: Path

    /**
     * With yaml null, nothing is written and ConfigManager creates the file itself. That is the
     * first-start path.
     */
    private fun init(version: String, yaml: String? = null): Path {
        val path = dir.resolve(version).resolve("config.yml")
        // The version subfolder does not exist yet, so it must be created before the file is
        // written.
        yaml?.let { Files.createDirectories(path.parent); Files.writeString(path, it) }
        ConfigManager.init(path, Environment(McVersion.parse(version), Platform.PAPER))
        return path
    }

    @Test
    fun `a fresh config lists the Paper features of its version and reads back`() {
        val path = init("1.20.4")
        // The five Paper features expected at 1.20.4, in the order the file lists them. The keys
        // assertion below depends on that order.
        val all = listOf("elyby_advertise", "server_strip_signatures", "server_no_secure_profile",
            "server_advertise_no_reports", "server_realm_info")
        val text = Files.readString(path)
        all.forEach { assertTrue(text.contains("$it: DEFAULT"), text) }
        // The telemetry feature is absent because it is not available on Paper.
        assertFalse(text.contains("disable_telemetry"))
        ConfigManager.reload()
        // After a reload, the map keys keep the file's order.
        assertEquals(all, ConfigManager.config.features.keys.toList())

        init("1.19")
        // On 1.19 only two features remain, so the three signature and report features need a
        // newer Minecraft version.
        assertEquals(listOf("elyby_advertise", "server_realm_info"), ConfigManager.config.features.keys.toList())
    }

    @Test
    fun `toggles, the master switch and the profile decide what is active`() {
        // Lower-case off reads as OFF and true forces the feature on. server_realm_info is not in
        // the file, so it stays DEFAULT.
        init("1.20.4", "features:\n  server_strip_signatures: off\n  server_no_secure_profile: true\n")
        assertFalse(Features.SERVER_STRIP_SIGNATURES.isActive)
        assertTrue(Features.SERVER_NO_SECURE_PROFILE.isActive)
        // A DEFAULT toggle under the DEFAULT profile resolves to RECOMMENDED, which turns this
        // feature on.
        assertTrue(Features.SERVER_REALM_INFO.isActive)
        // Inactive whatever its toggle, because TELEMETRY is not available on Paper.
        assertFalse(Features.TELEMETRY.isActive)

        val path = dir.resolve("1.20.4").resolve("config.yml")
        // Relies on init having written "profile: DEFAULT" back into the file. Under VANILLA,
        // DEFAULT toggles go off, while the forced-on feature stays active.
        Files.writeString(path, Files.readString(path).replace("profile: DEFAULT", "profile: VANILLA"))
        ConfigManager.reload()
        assertFalse(Features.SERVER_REALM_INFO.isActive)
        assertTrue(Features.SERVER_NO_SECURE_PROFILE.isActive)

        // With the master switch off, even a toggle forced ON is inactive.
        Files.writeString(path, Files.readString(path).replace("enabled: true", "enabled: false"))
        ConfigManager.reload()
        assertFalse(Features.SERVER_NO_SECURE_PROFILE.isActive)
    }

    @Test
    fun `a toggle that is not DEFAULT, ON or OFF fails to load`() {
        // An unknown enum name makes the load throw rather than fall back to DEFAULT.
        assertThrows<Exception> { init("1.20.4", "features:\n  server_realm_info: maybe\n") }
    }
}
