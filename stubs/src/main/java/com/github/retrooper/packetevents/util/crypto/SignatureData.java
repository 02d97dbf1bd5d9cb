/* Stand-in for PacketEvents' SignatureData: the signature a 1.19.1-1.19.2 client attaches to its login. */
package com.github.retrooper.packetevents.util.crypto;

public final class SignatureData {
    private final byte[] signature;

    public SignatureData(byte[] signature) {
        this.signature = signature;
    }
}
