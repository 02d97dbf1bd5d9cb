/*
 * Serves as the Bukkit entry point that wires up the plugin's services on enable. onEnable builds
 * the environment from the server version and loads config. It gives ElyAccount a token store
 * before registering the command that uses it, then starts chat features and advert publishing.
 * onDisable stops those two in reverse order.
 */
package io.github.jalnotor.noantifeatures.paper

import io.github.jalnotor.noantifeatures.advert.AdvertPublisher
import io.github.jalnotor.noantifeatures.config.ConfigManager
import io.github.jalnotor.noantifeatures.elyby.ElyAccount
import io.github.jalnotor.noantifeatures.elyby.TokenStores
import io.github.jalnotor.noantifeatures.features.Environment
import io.github.jalnotor.noantifeatures.features.McVersion
import io.github.jalnotor.noantifeatures.features.Platform
import io.github.jalnotor.noantifeatures.paper.chat.ServerChatFeatures
import org.bukkit.plugin.java.JavaPlugin

class NoAntiFeaturesPaper : JavaPlugin() {

    /**
     * Because this is lazy, the instance is first built in onEnable, after the plugin has been
     * constructed.
     */
    private val chat: ServerChatFeatures by lazy { ServerChatFeatures(this) }

    override fun onEnable() {
        val env = Environment(McVersion.parse(server.bukkitVersion), Platform.PAPER)
        val configPath = dataFolder.toPath().resolve("config.yml")
        ConfigManager.init(configPath, env)
        ElyAccount.store = TokenStores.create(dataFolder.toPath(), false)
        getCommand("noantifeatures")?.let {
            ElyByCommand(this).also { cmd -> it.setExecutor(cmd); it.tabCompleter = cmd }
        }
        logger.info("Loaded config from $configPath (${env})")
        chat.enable()
        AdvertPublisher.start(dataFolder.toPath().resolve("advert.json"), server.minecraftVersion)
    }

    override fun onDisable() {
        AdvertPublisher.stop()
        chat.disable()
    }
}
