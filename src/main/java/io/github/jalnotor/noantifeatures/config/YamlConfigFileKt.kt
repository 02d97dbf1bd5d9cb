@file:JvmName("YamlConfigFileKt")

package io.github.jalnotor.noantifeatures.config

import java.nio.file.Path

/** Creates a [YamlConfigFile] whose class is taken from the reified type. */
inline fun <reified T> yamlConfigFile(path: Path): YamlConfigFile<T> = YamlConfigFile(path, T::class.java)
