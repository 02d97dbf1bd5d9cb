/* Stand-in for PacketEvents' PacketType: the packet types the plug-in and the stand-in server use. */
package com.github.retrooper.packetevents.protocol.packettype;

public final class PacketType {
    private PacketType() {
    }

    public static final class Play {
        public enum Server implements PacketTypeCommon { CHAT_MESSAGE, PLAYER_CHAT_HEADER, SYSTEM_CHAT_MESSAGE }

        public enum Client implements PacketTypeCommon { CHAT_SESSION_UPDATE }
    }

    public static final class Status {
        public enum Server implements PacketTypeCommon { RESPONSE }
    }

    public static final class Login {
        public enum Client implements PacketTypeCommon { LOGIN_START }
    }
}
