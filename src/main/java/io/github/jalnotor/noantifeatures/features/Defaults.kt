package io.github.jalnotor.noantifeatures.features

/** Reusable default policies referenced by [Feature.default]. */
object Defaults {
    /** Enable for every profile except [Profile.VANILLA]. */
    val recommended: (Profile, McVersion) -> Boolean = { p, _ -> p != Profile.VANILLA }

    /** Enable only for [Profile.MAXIMAL]. */
    val maximal: (Profile, McVersion) -> Boolean = { p, _ -> p == Profile.MAXIMAL }
}
