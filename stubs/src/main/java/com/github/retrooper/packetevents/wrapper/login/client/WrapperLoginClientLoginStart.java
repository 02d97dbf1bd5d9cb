/* Stand-in for PacketEvents' WrapperLoginClientLoginStart: a player's login, signed on 1.19.1-1.19.2. */
package com.github.retrooper.packetevents.wrapper.login.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.crypto.SignatureData;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.Optional;

public final class WrapperLoginClientLoginStart extends PacketWrapper {
    private Optional<SignatureData> signatureData;

    public WrapperLoginClientLoginStart(SignatureData signatureData) {
        super(PacketType.Login.Client.LOGIN_START);
        this.signatureData = Optional.ofNullable(signatureData);
    }

    /**
     * Takes the signature from the event's packet object, where PacketEvents decodes it, along
     * with the username, from the packet's bytes.
     */
    public WrapperLoginClientLoginStart(PacketReceiveEvent event) {
        super(event);
        WrapperLoginClientLoginStart packet = (WrapperLoginClientLoginStart) event.getPacket();
        this.signatureData = packet.signatureData;
    }

    public Optional<SignatureData> getSignatureData() {
        return signatureData;
    }

    /** Null, or an empty Optional, sends the login unsigned. */
    public void setSignatureData(Optional<SignatureData> signatureData) {
        this.signatureData = signatureData == null ? Optional.empty() : signatureData;
    }
}
