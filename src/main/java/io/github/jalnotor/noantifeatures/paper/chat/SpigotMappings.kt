/*
 * Looks up a field's mapped name by reading a bundled tab-separated mappings resource line by
 * line. Each class row starts a section, and the field rows under it are matched on their fourth
 * column.
 */
package io.github.jalnotor.noantifeatures.paper.chat

/**
 * Reads the reobfuscation mappings bundled at [RESOURCE] (tiny format).
 */
object SpigotMappings {

    private const val RESOURCE = "META-INF/mappings/reobf.tiny"

    /**
     * The mapped name of a Mojang field, or null when the mapping resource is missing
     * or has no such field.
     */
    fun field(loader: ClassLoader?, mojangClass: String, mojangField: String): String? {
        val resources = loader ?: ClassLoader.getSystemClassLoader()
        val stream = resources.getResourceAsStream(RESOURCE) ?: return null
        stream.bufferedReader().use { reader ->
            var inClass = false
            for (line in reader.lineSequence()) {
                val cols = line.split('\t')
                // A class row always resets the flag, so a field row counts only while the most
                // recent class row named mojangClass. For example, after "c\tA\t…", the row
                // "\tf\tI\tx\ty" yields "y" for field x of A.
                if (line.startsWith("c\t")) {
                    inClass = cols.getOrNull(1) == mojangClass
                    continue
                }
                // field rows inside a class: "", "f", ..., mojangName, mappedName
                if (inClass && cols.size >= 5 && cols[0].isEmpty() && cols[1] == "f" && cols[3] == mojangField) {
                    return cols[4]
                }
            }
        }
        return null
    }
}
