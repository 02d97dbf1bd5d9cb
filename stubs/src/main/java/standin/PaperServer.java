/*
 * Stand-in for a Paper server, doing Paper's part for one plug-in and no more: it loads the plug-in
 * jar (plugin.yml, main class in its own class loader over the server's API, data folder
 * plugins/<name>, commands), enables it, runs the main thread, dispatches console lines, holds
 * server.properties' enforce-secure-profile, enables the PacketEvents stand-in and answers status
 * pings. `stop` on the console disables the plug-in and exits.
 *
 * java -cp "stubs/target/classes:stubs/target/lib/*" standin.PaperServer --plugin JAR [--version 1.20.4] [--port 25565]
 */
package standin;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;
import com.github.retrooper.packetevents.manager.server.ServerManager;
import com.github.retrooper.packetevents.manager.server.ServerVersion;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.jar.JarFile;
import java.util.logging.Logger;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.dedicated.DedicatedServerProperties;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class PaperServer implements Server, PluginManager {
    private static final Logger LOGGER = Logger.getLogger("Server");

    /** The console: what it is told is printed on standard output. */
    private static final ConsoleCommandSender CONSOLE = System.out::println;

    private final Path root;
    private final String version;
    private final Properties properties = new Properties();
    private final DedicatedServer console;
    private final TickScheduler scheduler = new TickScheduler();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final StatusPort statusPort;
    private JavaPlugin plugin;
    private String pluginName;
    private URLClassLoader loader;

    /** A server in the folder [root] (server.properties, plugins/) reporting [version], pinged on [port] (0: any free one). */
    public PaperServer(Path root, String version, int port) throws IOException {
        this.root = root;
        this.version = version;
        Path file = root.resolve("server.properties");
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            }
        }
        console = new DedicatedServer(new DedicatedServerProperties(properties));
        statusPort = new StatusPort(port, version, properties.getProperty("motd", "A Minecraft Server"),
                Integer.parseInt(properties.getProperty("max-players", "20")));
    }

    /** Loads the plug-in from [jar] and enables it on the main thread, as Paper's start does. */
    public void start(Path jar) throws Exception {
        Map<String, Object> description;
        try (JarFile file = new JarFile(jar.toFile());
             Reader reader = new InputStreamReader(file.getInputStream(file.getEntry("plugin.yml")))) {
            description = new Yaml().load(reader);
        }
        pluginName = (String) description.get("name");
        Object declared = description.get("commands");
        if (declared instanceof Map<?, ?> map) {
            for (Object name : map.keySet()) commands.put(name.toString().toLowerCase(), new PluginCommand());
        }
        PacketEvents.setAPI(new PacketEventsAPI(new ServerManager(ServerVersion.of(version))));
        loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, PaperServer.class.getClassLoader());
        plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, root.resolve("plugins").resolve(pluginName).toFile(), Logger.getLogger(pluginName), commands);
        scheduler.start();
        onMainThread(() -> {
            LOGGER.info("Enabling " + pluginName);
            plugin.onEnable();
        });
        statusPort.start();
        LOGGER.info("Done: Minecraft " + version + ", status on port " + statusPort.port());
    }

    /** Disables the plug-in on the main thread, then stops the main thread and the status port. */
    public void stop() throws Exception {
        if (plugin != null) onMainThread(() -> {
            LOGGER.info("Disabling " + pluginName);
            plugin.onDisable();
        });
        statusPort.close();
        scheduler.stop();
        if (loader != null) loader.close();
    }

    /** Runs a console line as [sender] on the main thread and waits for it. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        onMainThread(() -> command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length)));
    }

    /** What the console offers for [line], the last word being typed (empty after a space). */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = (line + " ").split(" ", -1);
        String[] args = Arrays.copyOfRange(words, 1, words.length - 1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        return command == null ? List.of() : command.tabComplete(sender, words[0], args);
    }

    private void onMainThread(Runnable task) {
        if (scheduler.isMainThread()) {
            task.run();
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        scheduler.runTask(null, () -> {
            try {
                task.run();
                done.complete(null);
            } catch (RuntimeException e) {
                done.completeExceptionally(e);
            }
        });
        done.join();
    }

    /** The Minecraft server object that Paper's server wraps; it holds the properties. */
    public DedicatedServer getServer() {
        return console;
    }

    public int getStatusPort() {
        return statusPort.port();
    }

    @Override
    public String getBukkitVersion() {
        return version + "-R0.1-SNAPSHOT";
    }

    @Override
    public String getMinecraftVersion() {
        return version;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public boolean isEnforcingSecureProfiles() {
        return console.getProperties().enforceSecureProfile;
    }

    /** The PacketEvents stand-in is always enabled here. */
    @Override
    public boolean isPluginEnabled(String name) {
        return name.equalsIgnoreCase("packetevents");
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        Map<String, String> options = new LinkedHashMap<>(Map.of("--version", "1.20.4", "--port", "25565"));
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i], args[i + 1]);
        if (!options.containsKey("--plugin")) {
            System.err.println("Usage: standin.PaperServer --plugin JAR [--version 1.20.4] [--port 25565]");
            System.exit(2);
        }
        PaperServer server = new PaperServer(new File(".").toPath(), options.get("--version"),
                Integer.parseInt(options.get("--port")));
        server.start(Path.of(options.get("--plugin")));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.isBlank()) continue;
            if (line.trim().equalsIgnoreCase("stop")) break;
            server.dispatch(CONSOLE, line.replaceFirst("^/", ""));
        }
        server.stop();
        System.exit(0);
    }
}
