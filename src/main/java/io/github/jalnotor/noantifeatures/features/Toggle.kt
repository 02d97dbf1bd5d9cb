/*
 * A feature's switch in the config: forced on, forced off, or left to the profile default.
 */
package io.github.jalnotor.noantifeatures.features

enum class Toggle { DEFAULT, ON, OFF }
