/*
 * Test helper: starts the built plug-in jar in the stand-in Paper server in a temporary server
 * folder, with a config.yml and server.properties written first when given, and collects what the
 * plug-in logs and what a console or player sender is told.
 */
package io.github.jalnotor.noantifeatures.paper

import org.bukkit.command.CommandSender
import org.bukkit.command.ConsoleCommandSender
import standin.PaperServer
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

class StandInPaper(val dir: Path) : AutoCloseable {
    val logs = CopyOnWriteArrayList<String>()
    val console = Console()
    val player = Player()
    var server: PaperServer? = null
        private set

    private val handler = object : Handler() {
        override fun publish(record: LogRecord) { logs += record.message }
        override fun flush() {}
        override fun close() {}
    }

    /** Held, so that the plug-in gets this logger and not a new one after a collection. */
    private val logger = Logger.getLogger("NoAntiFeatures").also { it.addHandler(handler) }

    open class Player : CommandSender {
        val messages = CopyOnWriteArrayList<String>()
        override fun sendMessage(message: String) { messages += message }
    }

    class Console : Player(), ConsoleCommandSender

    val configFile: Path get() = dir.resolve("plugins/NoAntiFeatures/config.yml")

    /** Stops a running server, writes the files given, and starts the jar anew. */
    fun start(version: String = "1.20.4", config: String? = null, properties: String? = null): PaperServer {
        stop()
        config?.let { Files.createDirectories(configFile.parent); Files.writeString(configFile, it) }
        properties?.let { Files.writeString(dir.resolve("server.properties"), it) }
        return PaperServer(dir, version, 0).also { it.start(Path.of(System.getProperty("pluginJar"))); server = it }
    }

    fun stop() {
        server?.stop()
        server = null
    }

    /** Waits up to [ms] for [condition]. */
    fun within(ms: Long, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            if (condition()) return true
            Thread.sleep(20)
        }
        return condition()
    }

    override fun close() {
        stop()
        logger.removeHandler(handler)
    }
}
