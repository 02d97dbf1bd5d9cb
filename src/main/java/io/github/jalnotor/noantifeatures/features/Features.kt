/*
 * Registers every feature and decides whether each one is enabled. Each field initialiser calls
 * feature(), which appends to registry, so the registry keeps declaration order and is complete
 * once the object has initialised. isActive checks three things in order: the Environment's
 * platform and version range, the config's master switch, and a per-id Toggle that falls back to
 * the profile default. environment must be assigned first. Before that, isActive returns false,
 * but available() reads the lateinit directly and throws UninitializedPropertyAccessException.
 */
package io.github.jalnotor.noantifeatures.features

import io.github.jalnotor.noantifeatures.config.ConfigManager

/**
 * The full feature registry. Read each feature's real state via
 * [Feature.isActive] (or the [active] extension).
 */
object Features {
    /** Must be set before a feature is checked; until then nothing is active. */
    @JvmStatic
    lateinit var environment: Environment

    /**
     * Filled only by feature() during initialisation and never shrunk. Ids are not deduplicated,
     * so config lookups by id rely on each id being unique.
     */
    private val registry = mutableListOf<Feature>()

    /**
     * Returns the backing list itself through a read-only List type, not a copy.
     */
    val all: List<Feature> get() = registry

    /**
     * Builds the Feature and registers it in one expression, so declaring a field is all it takes
     * to add a feature.
     */
    private fun feature(
        id: String,
        category: Category,
        platforms: Set<Platform>,
        since: String? = null,
        until: String? = null,
        default: (Profile, McVersion) -> Boolean,
    ): Feature = Feature(id, category, platforms, since, until, default).also { registry += it }

    /**
     * isAvailable tests membership in these sets, so CLIENT features never apply on either server
     * platform, and server features never apply on the client.
     */
    private val CLIENT = setOf(Platform.CLIENT)
    private val SERVERS = setOf(Platform.MOD_SERVER, Platform.PAPER)

    // Client: privacy / security of the user.
    @JvmField val TELEMETRY: Feature = feature("disable_telemetry", Category.TELEMETRY, CLIENT, default = Defaults.recommended)

    // Client: chat reporting.
    @JvmField val NO_CHAT_SIGNING: Feature = feature("no_chat_signing", Category.CHAT_REPORTING, CLIENT, since = "1.19.1", default = Defaults.recommended)
    /**
     * Unlike its neighbours, this one defaults on only under Profile.MAXIMAL and applies from 1.19
     * rather than 1.19.1.
     */
    @JvmField val NO_PROFILE_KEY: Feature = feature("no_profile_key", Category.CHAT_REPORTING, CLIENT, since = "1.19", default = Defaults.maximal)
    @JvmField val HIDE_TRUST_INDICATORS: Feature = feature("hide_trust_indicators", Category.CHAT_REPORTING, CLIENT, since = "1.19.1", default = Defaults.recommended)
    @JvmField val HIDE_SECURE_CHAT_TOAST: Feature = feature("hide_secure_chat_toast", Category.CHAT_REPORTING, CLIENT, since = "1.19.1", default = Defaults.recommended)
    @JvmField val HIDE_REPORT_BUTTON: Feature = feature("hide_report_button", Category.CHAT_REPORTING, CLIENT, since = "1.19.1", default = Defaults.recommended)

    // Client: freedom / quality-of-life.
    @JvmField val IGNORE_CHAT_RESTRICTIONS: Feature = feature("ignore_chat_restrictions", Category.RESTRICTIONS, CLIENT, default = Defaults.recommended)
    @JvmField val BYPASS_GLOBAL_BAN: Feature = feature("bypass_global_ban", Category.RESTRICTIONS, CLIENT, since = "1.19.1", default = Defaults.recommended)
    @JvmField val DISABLE_PROFANITY_FILTER: Feature = feature("disable_profanity_filter", Category.RESTRICTIONS, CLIENT, default = Defaults.recommended)

    // Client: Ely.by.
    @JvmField val ELYBY_STUB_SERVICES: Feature = feature("elyby_stub_services", Category.ELYBY, CLIENT, default = Defaults.recommended)
    /**
     * "26.2" parses to [26, 2], so this feature is unavailable on every 1.x version.
     */
    @JvmField val ELYBY_FRIENDS: Feature = feature("elyby_friends", Category.ELYBY, CLIENT, since = "26.2", default = Defaults.recommended)
    @JvmField val ELYBY_REALMS: Feature = feature("elyby_realms", Category.ELYBY, CLIENT, default = Defaults.recommended)

    // Server (mod servers and Paper).
    @JvmField val ELYBY_ADVERTISE: Feature = feature("elyby_advertise", Category.ELYBY, SERVERS, default = Defaults.recommended)
    @JvmField val SERVER_STRIP_SIGNATURES: Feature = feature("server_strip_signatures", Category.SERVER, SERVERS, since = "1.19.1", default = Defaults.recommended)
    @JvmField val SERVER_NO_SECURE_PROFILE: Feature = feature("server_no_secure_profile", Category.SERVER, SERVERS, since = "1.19.1", default = Defaults.recommended)
    @JvmField val SERVER_ADVERTISE_NO_REPORTS: Feature = feature("server_advertise_no_reports", Category.SERVER, SERVERS, since = "1.19.1", default = Defaults.recommended)
    /**
     * With no version bounds, this applies to every Minecraft version on both mod servers and
     * Paper.
     */
    @JvmField val SERVER_REALM_INFO: Feature = feature("server_realm_info", Category.SERVER, SERVERS, default = Defaults.recommended)

    // Client-hosted LAN.
    @JvmField val LAN_STRIP_SIGNATURES: Feature = feature("lan_strip_signatures", Category.SERVER, CLIENT, since = "1.19.1", default = Defaults.recommended)

    /** Features that apply on this environment. */
    fun available(): List<Feature> = all.filter { it.isAvailable(environment) }

    /**
     * Whether `feature` is enabled: it exists on this platform, the master
     * switch is on, and its per-feature toggle (falling back to the active
     * profile's default) is on. Before [environment] is set, nothing is active.
     */
    @JvmStatic
    fun isActive(feature: Feature): Boolean {
        // The isInitialized check must come first because isAvailable reads environment. Features
        // outside this platform or version range return before the config is read.
        if (!::environment.isInitialized || !feature.isAvailable(environment)) return false
        val cfg = ConfigManager.config
        // When the master switch is off, it overrides every per-feature ON toggle.
        if (!cfg.enabled) return false
        // An id missing from the config map counts as DEFAULT, so a newly added feature follows
        // the profile until the user sets it.
        val toggle = cfg.features[feature.id] ?: Toggle.DEFAULT
        return when (toggle) {
            Toggle.ON -> true
            Toggle.OFF -> false
            // With Defaults.recommended, this is true for any resolved profile other than VANILLA.
            Toggle.DEFAULT -> feature.defaultFor(cfg.profile, environment)
        }
    }
}
