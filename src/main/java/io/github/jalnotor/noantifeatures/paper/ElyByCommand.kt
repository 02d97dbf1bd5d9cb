/*
 * Handles console-side Ely.by account commands. onCommand requires "elyby" as the first argument,
 * then dispatches on the second to report, clear or create a link through ElyAccount. Link and
 * unlink first pass through consoleOnly. Linking logs in on an async scheduler task and hands the
 * reply back with runTask. Tab completion offers fixed words for the first two positions, filtered
 * by the typed prefix.
 */
package io.github.jalnotor.noantifeatures.paper

import io.github.jalnotor.noantifeatures.elyby.ElyAccount
import io.github.jalnotor.noantifeatures.elyby.LinkResult
import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.command.ConsoleCommandSender
import org.bukkit.command.TabExecutor
import org.bukkit.plugin.Plugin

/** `/<root> elyby <link|unlink|status>` */
internal class ElyByCommand(private val plugin: Plugin) : TabExecutor {

    override fun onCommand(
        sender: CommandSender, command: Command, label: String, args: Array<out String>,
    ): Boolean {
        // An empty argument list or any other first word prints usage; every branch returns true,
        // so Bukkit never adds the command's own usage text.
        if (args.isEmpty() || !args[0].equals("elyby", ignoreCase = true)) {
            sender.sendMessage("Usage: /$label elyby <link|unlink|status>")
            return true
        }

        // A missing second argument gives null, which falls to the else usage branch.
        when (args.getOrNull(1)?.lowercase()) {
            "status" -> sender.sendMessage(
                if (ElyAccount.isLinked()) "An Ely.by account is linked." else "No Ely.by account is linked."
            )
            "unlink" -> if (consoleOnly(sender)) {
                ElyAccount.unlink()
                sender.sendMessage("Ely.by account unlinked.")
            }
            "link" -> link(sender, label, args)
            else -> sender.sendMessage(
                "Usage: /$label elyby link <user> <password> [totp] | unlink | status"
            )
        }
        return true
    }

    private fun link(sender: CommandSender, label: String, args: Array<out String>) {
        if (!consoleOnly(sender)) return
        // The size counts "elyby", "link", user and password, plus an optional TOTP code at index
        // 4; for example "elyby link bob pw" has size 4, so totp is null.
        if (args.size !in 4..5) {
            sender.sendMessage("Usage: /$label elyby link <user> <password> [totp]")
            return
        }
        val (user, password) = args[2] to args[3]
        val totp = args.getOrNull(4)
        sender.sendMessage("Logging in to Ely.by as $user...")

        // Network I/O: run off the main thread.
        plugin.server.scheduler.runTaskAsynchronously(plugin) {
            val result = ElyAccount.link(user, password, totp)
            val message = when (result) {
                LinkResult.Success -> "Ely.by account $user linked; only a refresh token was stored."
                is LinkResult.Failure -> "Ely.by link failed: ${result.message}"
                LinkResult.TotpRequired ->
                    "This account uses 2FA: /$label elyby link $user <password> <code>"
            }
            // The reply is scheduled back onto the main thread rather than sent from the async
            // task, because Bukkit expects its API to be called there.
            plugin.server.scheduler.runTask(plugin) { sender.sendMessage(message) }
        }
    }

    /** Credentials must not pass through chat, so link and unlink are console-only. */
    private fun consoleOnly(sender: CommandSender): Boolean {
        if (sender is ConsoleCommandSender) return true
        sender.sendMessage("For safety this only works from the server console (passwords must not go through chat).")
        return false
    }

    override fun onTabComplete(
        sender: CommandSender, command: Command, alias: String, args: Array<out String>,
    ): List<String> = when (args.size) {
        1 -> listOf("elyby")
        2 -> listOf("link", "unlink", "status")
        else -> emptyList()
    }.filter { it.startsWith(args.last(), ignoreCase = true) }
}
