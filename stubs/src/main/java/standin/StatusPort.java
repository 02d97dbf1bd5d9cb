/*
 * Stand-in for the Minecraft server's status listener: answers a handshake and status request with
 * the vanilla status JSON, sent to the pinging user through the PacketEvents stand-in so that the
 * registered listeners see it as a RESPONSE send event and what they leave is written back.
 */
package standin;

import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.status.server.WrapperStatusServerResponse;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Accepts one loopback connection at a time, reads a handshake that asks for the status state plus
 * a status request, and hands the status JSON to a PacketEvents user whose send callback writes
 * the response back. The connection then closes without answering the ping that follows, unlike
 * the vanilla server, which replies with a pong.
 */
final class StatusPort implements AutoCloseable {
    private static final Logger LOGGER = Logger.getLogger("Server");

    /** Protocol numbers of the releases this server can claim to run. */
    private static final Map<String, Integer> PROTOCOLS = Map.ofEntries(
            Map.entry("1.19", 759), Map.entry("1.19.1", 760), Map.entry("1.19.2", 760),
            Map.entry("1.19.3", 761), Map.entry("1.19.4", 762), Map.entry("1.20", 763),
            Map.entry("1.20.1", 763), Map.entry("1.20.2", 764), Map.entry("1.20.3", 765),
            Map.entry("1.20.4", 765), Map.entry("1.20.5", 766), Map.entry("1.20.6", 766),
            Map.entry("1.21", 767), Map.entry("1.21.1", 767));

    private final ServerSocket socket;
    private final String version;
    private final String motd;
    private final int maxPlayers;

    StatusPort(int port, String version, String motd, int maxPlayers) throws IOException {
        // Binds only the loopback address, where the vanilla server listens on server-ip or on all
        // interfaces.
        this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.version = version;
        this.motd = motd;
        this.maxPlayers = maxPlayers;
    }

    int port() {
        return socket.getLocalPort();
    }

    void start() {
        Thread thread = new Thread(this::accept, "Server status listener");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                client.setSoTimeout(5_000);
                answer(client);
            } catch (IOException | RuntimeException e) {
                if (!socket.isClosed()) LOGGER.log(Level.FINE, "Status ping failed", e);
            }
        }
    }

    private void answer(Socket client) throws IOException {
        DataInputStream in = new DataInputStream(client.getInputStream());
        DataOutputStream out = new DataOutputStream(client.getOutputStream());
        readVarInt(in); // handshake length
        if (readVarInt(in) != 0x00) return;
        readVarInt(in); // the client's protocol
        in.readNBytes(readVarInt(in)); // host
        in.readUnsignedShort(); // port
        if (readVarInt(in) != 1) return; // only the status state is served
        readVarInt(in); // request length
        if (readVarInt(in) != 0x00) return;

        User user = new User(packet -> {
            String json = ((WrapperStatusServerResponse) packet).getComponent().toString();
            try {
                write(out, json);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        user.sendPacket(new WrapperStatusServerResponse(status()));
    }

    private JsonObject status() {
        JsonObject versionJson = new JsonObject();
        versionJson.addProperty("name", version);
        versionJson.addProperty("protocol", PROTOCOLS.getOrDefault(version, -1));
        JsonObject players = new JsonObject();
        players.addProperty("max", maxPlayers);
        players.addProperty("online", 0);
        players.add("sample", new JsonArray());
        JsonObject description = new JsonObject();
        description.addProperty("text", motd);
        JsonObject status = new JsonObject();
        status.add("version", versionJson);
        status.add("players", players);
        status.add("description", description);
        return status;
    }

    private static void write(DataOutputStream out, String json) throws IOException {
        byte[] text = json.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream bodyOut = new DataOutputStream(body);
        writeVarInt(bodyOut, 0x00);
        writeVarInt(bodyOut, text.length);
        bodyOut.write(text);
        writeVarInt(out, body.size());
        body.writeTo(out);
        out.flush();
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.readUnsignedByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too long");
    }

    private static void writeVarInt(DataOutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }
}
