/*
 * Describes one switchable feature and decides, for a given Environment, whether it applies there
 * and what its profile-based default is, while its live state is delegated to Features.isActive.
 */
package io.github.jalnotor.noantifeatures.features

/**
 * A single hardening feature: an id, an applicability range, where it runs,
 * and how it is enabled by default at a given profile.
 *
 * @param id       Config key and translation-key stem (`noantifeatures.feature.<id>`).
 * @param category The config category it belongs to.
 * @param platforms The platforms it applies to.
 * @param since    Earliest applicable Minecraft version (inclusive); null = none.
 * @param until    First version it no longer applies to (exclusive); null = none.
 * @param default  `(profile, mcVersion) -> enabled` default; see [Defaults].
 */
class Feature(
    val id: String,
    val category: Category,
    val platforms: Set<Platform>,
    val since: String? = null,
    val until: String? = null,
    val default: (Profile, McVersion) -> Boolean,
) {
    /**
     * The platform must be listed and the version must lie in [since, until). Each String bound is
     * parsed on every call, so a malformed bound throws here. For example, since "1.19.1" fails on
     * 1.19 but passes on 1.20.
     */
    fun isAvailable(env: Environment): Boolean =
        env.platform in platforms &&
            (since == null || env.minecraft >= since) &&
            (until == null || env.minecraft < until)

    /**
     * The profile goes through resolve() before the policy sees it, so policies such as
     * Defaults.recommended compare against the resolved profile.
     */
    fun defaultFor(profile: Profile, env: Environment): Boolean =
        default(profile.resolve(), env.minecraft)

    val translationKey: String get() = "noantifeatures.feature.$id"

    /** Whether this feature is enabled. The single source of truth for a switch. */
    val isActive: Boolean get() = Features.isActive(this)

    override fun toString(): String = id
}
