/* Stand-in for PacketEvents' ServerVersion: a Minecraft release, ordered by its numeric parts. */
package com.github.retrooper.packetevents.manager.server;

import java.util.Arrays;

/**
 * A class parsed from any release string, unlike PacketEvents' ServerVersion, which is an enum of
 * fixed releases.
 */
public final class ServerVersion implements Comparable<ServerVersion> {
    public static final ServerVersion V_1_19_1 = of("1.19.1");
    public static final ServerVersion V_1_19_3 = of("1.19.3");

    private final int[] parts;

    private ServerVersion(String release) {
        this.parts = Arrays.stream(release.split("-")[0].split("\\.")).mapToInt(Integer::parseInt).toArray();
    }

    public static ServerVersion of(String release) {
        return new ServerVersion(release);
    }

    public boolean isNewerThanOrEquals(ServerVersion other) {
        return compareTo(other) >= 0;
    }

    public boolean isOlderThan(ServerVersion other) {
        return compareTo(other) < 0;
    }

    @Override
    public int compareTo(ServerVersion other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int l = i < parts.length ? parts[i] : 0;
            int r = i < other.parts.length ? other.parts[i] : 0;
            if (l != r) return Integer.compare(l, r);
        }
        return 0;
    }
}
