/* Stand-in for PacketEvents' WrapperStatusServerResponse: the status JSON a server answers a ping with. */
package com.github.retrooper.packetevents.wrapper.status.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.google.gson.JsonObject;

public final class WrapperStatusServerResponse extends PacketWrapper {
    private JsonObject component;

    public WrapperStatusServerResponse(JsonObject component) {
        super(PacketType.Status.Server.RESPONSE);
        this.component = component;
    }

    public WrapperStatusServerResponse(PacketSendEvent event) {
        super(event);
        // Read as from the wire: a copy, so changes count only once re-encoded.
        this.component = ((WrapperStatusServerResponse) event.getPacket()).component.deepCopy();
    }

    public JsonObject getComponent() {
        return component;
    }

    public void setComponent(JsonObject component) {
        this.component = component;
    }
}
