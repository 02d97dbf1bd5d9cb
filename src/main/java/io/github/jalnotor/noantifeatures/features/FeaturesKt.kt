@file:JvmName("FeaturesKt")

package io.github.jalnotor.noantifeatures.features

/** Whether this feature is enabled. The single source of truth for a switch. */
val Feature.active: Boolean get() = Features.isActive(this)
