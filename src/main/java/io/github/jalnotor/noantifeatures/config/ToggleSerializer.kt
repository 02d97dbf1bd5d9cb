/*
 * Converts Toggle between YAML scalars and enum constants for Configurate; YamlConfigFile
 * registers it for every config it loads.
 */
package io.github.jalnotor.noantifeatures.config

import io.github.jalnotor.noantifeatures.features.Toggle
import org.spongepowered.configurate.serialize.ScalarSerializer
import org.spongepowered.configurate.serialize.SerializationException
import java.lang.reflect.Type
import java.util.function.Predicate

/**
 * Reads a [Toggle] by name, ignoring case and surrounding whitespace. Accepts YAML booleans too,
 * mapping `true` to [Toggle.ON] and `false` to [Toggle.OFF].
 */
object ToggleSerializer : ScalarSerializer<Toggle>(Toggle::class.java) {
    override fun deserialize(type: Type, obj: Any): Toggle {
        if (obj is Boolean) {
            return if (obj) Toggle.ON else Toggle.OFF
        }
        // Example: " on " trims to "on" and matches ON ignoring case, while "yes" matches no
        // constant and throws SerializationException.
        return Toggle.entries.firstOrNull { it.name.equals(obj.toString().trim(), ignoreCase = true) }
            ?: throw SerializationException(type, "Expected DEFAULT, ON or OFF, got $obj")
    }

    /**
     * Always writes the constant's name, so a boolean true read from the file is saved back as ON.
     */
    override fun serialize(item: Toggle, typeSupported: Predicate<Class<*>>): Any = item.name
}
