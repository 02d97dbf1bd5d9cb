/*
 * Configurate-mapped list of joined servers, which starts empty when nothing is loaded into it.
 */
package io.github.jalnotor.noantifeatures.config

import org.spongepowered.configurate.objectmapping.ConfigSerializable

/** The servers joined through the Realms features. */
@ConfigSerializable
class RealmsConfig {
    var joined: MutableList<JoinedServerConfig> = mutableListOf()
}
