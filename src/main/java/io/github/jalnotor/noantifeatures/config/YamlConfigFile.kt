/*
 * Wraps a single Configurate YAML loader, built once with block style, two-space indent and the
 * Toggle serializer, so every load and save shares one format. load reads the tree, maps it to
 * type, and then writes the mapped value back into that same node and saves it. The public save
 * instead starts from an empty node built from the value alone.
 */
package io.github.jalnotor.noantifeatures.config

import io.github.jalnotor.noantifeatures.features.Toggle
import org.spongepowered.configurate.CommentedConfigurationNode
import org.spongepowered.configurate.yaml.NodeStyle
import org.spongepowered.configurate.yaml.YamlConfigurationLoader
import java.nio.file.Files
import java.nio.file.Path

/**
 * Loads and saves one typed `.yml` config. Loading writes the mapped value straight back, so
 * defaults for fields the file lacked show up in it.
 */
class YamlConfigFile<T>(
    val path: Path,
    private val type: Class<T>,
) {
    private val loader = YamlConfigurationLoader.builder()
        .path(path)
        .nodeStyle(NodeStyle.BLOCK)
        .indent(2)
        .defaultOptions { options ->
            options.serializers { builder ->
                builder.register(Toggle::class.java, ToggleSerializer)
            }
        }
        .build()

    fun load(): T {
        // The directory is created before loading so the save at the end of load can write the
        // file.
        path.parent?.let(Files::createDirectories)
        val node = loader.load()
        // A tree that maps to null ends load with an IllegalStateException naming the path and
        // type.
        val value = node.get(type) ?: error("Could not map $path to ${type.simpleName}")
        save(value, node)
        return value
    }

    fun save(value: T) {
        // A fresh node means the saved file holds only what value maps to.
        save(value, loader.createNode())
    }

    private fun save(value: T, node: CommentedConfigurationNode) {
        path.parent?.let(Files::createDirectories)
        node.set(type, value)
        loader.save(node)
    }
}
