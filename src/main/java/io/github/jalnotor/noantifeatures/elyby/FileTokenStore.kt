/*
 * Keeps the token as the trimmed text of a single file. The first load reads the disk and caches
 * the result, and save and clear update that cache, so later loads never read the disk again.
 */
package io.github.jalnotor.noantifeatures.elyby

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions

class FileTokenStore(private val path: Path) : TokenStore {
    @Volatile
    private var cached: String? = null

    @Volatile
    private var loaded = false

    override fun load(): String? {
        if (!loaded) {
            // A read error is logged and treated as no token, and a blank file also counts as
            // empty; loaded is still set, so neither case is retried.
            cached = try {
                if (Files.isRegularFile(path)) Files.readString(path).trim().ifEmpty { null } else null
            } catch (e: Exception) {
                ElyHttp.LOGGER.warn("Could not read {}", path, e)
                null
            }
            loaded = true
        }
        return cached
    }

    @Synchronized
    override fun save(token: String) {
        path.parent?.let { Files.createDirectories(it) }
        // Written to an owner-only temp file where supported, then moved over the old one.
        val tmp = path.resolveSibling("${path.fileName}.tmp")
        // A temp file left by an interrupted save would make createFile fail, so it is removed
        // first.
        Files.deleteIfExists(tmp)
        try {
            Files.createFile(tmp, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
        } catch (e: UnsupportedOperationException) {
            // Filesystems without POSIX attributes get a temp file with default permissions.
            Files.createFile(tmp)
        }
        Files.writeString(tmp, token, StandardOpenOption.TRUNCATE_EXISTING)
        // With ATOMIC_MOVE, readers see either the old file or the new one; if the move throws,
        // the cache keeps its previous value.
        Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        cached = token
        loaded = true
    }

    @Synchronized
    override fun clear() {
        Files.deleteIfExists(path)
        cached = null
        loaded = true
    }
}
