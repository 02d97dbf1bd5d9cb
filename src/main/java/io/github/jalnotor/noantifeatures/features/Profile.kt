/*
 * The preset that decides each DEFAULT-toggled feature. DEFAULT stands for the recommended profile,
 * as Toggle.DEFAULT stands for the profile's choice, so policies only ever see a resolved profile.
 */
package io.github.jalnotor.noantifeatures.features

/** How far the defaults go: nothing, the [Defaults.recommended] set, or everything. */
enum class Profile {
    DEFAULT,
    VANILLA,
    RECOMMENDED,
    MAXIMAL;

    /** The profile this one stands for: [DEFAULT] resolves to [RECOMMENDED], the others to themselves. */
    fun resolve(): Profile = if (this == DEFAULT) RECOMMENDED else this
}
