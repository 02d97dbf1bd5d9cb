@file:JvmName("McVersionKt")

package io.github.jalnotor.noantifeatures.features

/** Compares against a version string parsed with [McVersion.parse]. */
operator fun McVersion.compareTo(other: String): Int = compareTo(McVersion.parse(other))
