/*
 * The places a feature can run: the game client, a modded server, or a Paper server.
 */
package io.github.jalnotor.noantifeatures.features

enum class Platform { CLIENT, MOD_SERVER, PAPER }
