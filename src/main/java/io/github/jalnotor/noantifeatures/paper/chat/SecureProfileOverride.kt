/*
 * Keeps the server's secure-profile flag in line with the feature toggle by polling on the
 * scheduler. Each run of apply finds the properties object and its boolean field by reflection,
 * caches them, and writes the flag only when it differs from the wanted value. The admin's value
 * is captured whenever a new properties object appears, and stop writes it back. enforcing reads
 * the same cached field for callers without a server getter.
 */
package io.github.jalnotor.noantifeatures.paper.chat

import io.github.jalnotor.noantifeatures.features.Features
import org.bukkit.plugin.Plugin
import org.bukkit.scheduler.BukkitTask
import java.lang.reflect.Field
import java.lang.reflect.Method

/**
 * Overrides the server's `enforce-secure-profile` setting while "server_no_secure_profile" is
 * active, re-asserted every 20 ticks; [stop] restores the configured value.
 *
 * The setting has no API, so it goes through reflection: the console object's getter, the
 * `DedicatedServerProperties` it returns, and its `enforceSecureProfile` boolean. The field is
 * found by name first and by Spigot mapping as a fallback; the getter is found structurally (a
 * no-arg method returning a class named `DedicatedServerProperties`, searched up the hierarchy).
 *
 * All of it is best-effort: if any step fails the feature does nothing and says so once.
 */
internal class SecureProfileOverride(private val plugin: Plugin) {
    private var task: BukkitTask? = null

    /**
     * Last properties object seen; apply compares it by identity to detect a reload, and stop and
     * enforcing read through it.
     */
    private var properties: Any? = null

    // Discovered lazily on first use and cached.
    private var console: Any? = null
    private var propertiesGetter: Method? = null
    private var field: Field? = null

    /**
     * The admin's own setting, read from the field before any override; stays true until the first
     * successful read.
     */
    private var configured = true
    /**
     * Once set, apply returns at once on every later tick, so a failure is logged only once.
     */
    private var failed = false

    fun start() {
        // Delay 0 runs the first apply on the next tick, and period 20 repeats it, so a reload
        // that resets the flag is corrected within 20 ticks.
        task = plugin.server.scheduler.runTaskTimer(plugin, Runnable { apply() }, 0L, 20L)
    }

    fun stop() {
        task?.cancel()
        task = null
        // Restores only if a properties object was ever seen; runCatching swallows errors so stop
        // never throws.
        properties?.let { runCatching { field?.setBoolean(it, configured) } }
    }

    // Whether secure profiles are enforced: if we have nothing better, act as if the server is enforcing.
    fun enforcing(): Boolean = properties?.let { runCatching { field?.getBoolean(it) }.getOrNull() } ?: true

    private fun apply() {
        if (failed) return
        try {
            val current = currentProperties()
            val field = field ?: locateField(current::class.java).also { field = it }
            // A new properties object is a reload -- pick up its configured value.
            if (current !== properties) {
                properties = current
                configured = field.getBoolean(current)
            }
            // Example: configured true with the feature active gives false; configured false
            // always stays false, so the override never turns enforcement on.
            val wanted = configured && !Features.SERVER_NO_SECURE_PROFILE.isActive
            if (field.getBoolean(current) != wanted) {
                field.setBoolean(current, wanted)
                plugin.logger.info("enforce-secure-profile is now " + (if (wanted) "on" else "off") + " (server_no_secure_profile)")
            }
        } catch (e: Exception) {
            failed = true
            plugin.logger.warning(
                "server_no_secure_profile is unavailable on this server ($e); " +
                    "set enforce-secure-profile=false in server.properties instead",
            )
        }
    }

    private fun currentProperties(): Any {
        // Calls getServer on the Bukkit server object to reach the underlying server instance that
        // holds the properties getter.
        val server = console ?: plugin.server::class.java.getMethod("getServer").invoke(plugin.server).also { console = it }
        val getter = propertiesGetter ?: findPropertiesGetter(server.javaClass).also { propertiesGetter = it }
        return getter.invoke(server)
    }

    private fun findPropertiesGetter(type: Class<*>): Method {
        var current: Class<*>? = type
        while (current != null) {
            current.declaredMethods
                .firstOrNull { it.parameterCount == 0 && it.returnType.simpleName == PROPERTIES_CLASS }
                ?.also { it.isAccessible = true }
                ?.let { return it }
            current = current.superclass
        }
        error("no $PROPERTIES_CLASS getter on ${type.name}")
    }

    private fun locateField(type: Class<*>): Field {
        // The mapped lookup runs only when the plain name is absent; either way the result is a
        // name that is looked up again on the same class.
        val name = runCatching { type.getDeclaredField(FIELD) }.map { FIELD }.getOrNull()
            ?: SpigotMappings.field(type.classLoader, "net/minecraft/server/dedicated/$PROPERTIES_CLASS", FIELD)
            ?: error("can't find $FIELD in ${type.name}")
        val field = type.getDeclaredField(name)
        // Rejects a same-named field of another type, which would otherwise fail later in
        // getBoolean or setBoolean.
        check(field.type == Boolean::class.javaPrimitiveType) { "$name is not a boolean" }
        field.isAccessible = true
        return field
    }

    private companion object {
        const val PROPERTIES_CLASS = "DedicatedServerProperties"
        const val FIELD = "enforceSecureProfile"
    }
}
