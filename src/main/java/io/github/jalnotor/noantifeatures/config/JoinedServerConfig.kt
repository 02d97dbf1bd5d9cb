/*
 * Configurate-mapped entry of the joined servers list: the address pinged and the realm name it
 * last answered with.
 */
package io.github.jalnotor.noantifeatures.config

import org.spongepowered.configurate.objectmapping.ConfigSerializable

/** One server joined through the Realms features. */
@ConfigSerializable
class JoinedServerConfig {
    var address: String = ""
    var name: String = ""
}
