/*
 * Keeps one YAML-backed config in memory. init must run first: it sets the feature environment,
 * binds the lateinit file and loads it, and reload or save before init would throw on the unset
 * file. reload swaps in a fresh, completed config, and save writes the current one back.
 */
package io.github.jalnotor.noantifeatures.config

import io.github.jalnotor.noantifeatures.features.Environment
import io.github.jalnotor.noantifeatures.features.Features
import io.github.jalnotor.noantifeatures.features.Toggle
import java.nio.file.Path

/**
 * Owns the config file on disk and the currently loaded config.
 */
object ConfigManager {
    private lateinit var file: YamlConfigFile<NoAntiFeaturesConfig>
    @JvmStatic
    var config: NoAntiFeaturesConfig = NoAntiFeaturesConfig()
        private set

    fun init(path: Path, environment: Environment) {
        Features.environment = environment
        file = YamlConfigFile(path, NoAntiFeaturesConfig::class.java)
        reload()
    }

    /**
     * (Re)loads the file. Every available feature the file does not mention yet is added as
     * [Toggle.DEFAULT], and the file is rewritten only when such features were added.
     */
    fun reload() {
        val loaded = file.load()
        // If the available features are a and b and the file lists only a, missing is [b]; b is
        // stored as DEFAULT and the file is saved.
        val missing = Features.available().filter { !loaded.features.containsKey(it.id) }
        if (missing.isNotEmpty()) {
            missing.forEach { loaded.features[it.id] = Toggle.DEFAULT }
            file.save(loaded)
        }
        // config is replaced only after any save succeeds, so a failing save leaves the previous
        // config in place.
        config = loaded
    }

    /** Writes the current config back to the file. */
    fun save() {
        file.save(config)
    }
}
