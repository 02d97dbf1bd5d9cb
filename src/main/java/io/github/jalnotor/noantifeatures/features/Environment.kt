/*
 * Where the features run: the Minecraft version and the platform, which Feature.isAvailable tests.
 */
package io.github.jalnotor.noantifeatures.features

/** The running Minecraft version and platform. */
data class Environment(val minecraft: McVersion, val platform: Platform)
