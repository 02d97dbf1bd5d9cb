/*
 * Configurate-mapped contents of config.yml: the master switch, the profile, a toggle per feature
 * id, the Ely.by addresses, account name and advertised server, and the joined Realms.
 */
package io.github.jalnotor.noantifeatures.config

import io.github.jalnotor.noantifeatures.features.Profile
import io.github.jalnotor.noantifeatures.features.Toggle
import org.spongepowered.configurate.objectmapping.ConfigSerializable

/** The whole config; every field has a default, so a missing file loads as a fresh config. */
@ConfigSerializable
class NoAntiFeaturesConfig {
    var enabled: Boolean = true
    var profile: Profile = Profile.DEFAULT
    var features: MutableMap<String, Toggle> = linkedMapOf()
    var elyby: ElyBy = ElyBy()
    var realms: RealmsConfig = RealmsConfig()

    /** Where Ely.by is reached and which account is linked. */
    @ConfigSerializable
    class ElyBy {
        var siteUrl: String = "https://ely.by"
        var accountsUrl: String = "https://account.ely.by"
        var authserverUrl: String = "https://authserver.ely.by"
        var username: String = ""
        var advertise: Advertise = Advertise()
    }

    /** The server advertised through the linked account's skins; a blank address advertises nothing. */
    @ConfigSerializable
    class Advertise {
        var address: String = ""
        var port: Int = 25565
        var name: String = ""
        var motd: String = ""
        var owner: String = ""
    }
}
