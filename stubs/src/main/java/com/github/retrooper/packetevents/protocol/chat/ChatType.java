/* Stand-in for PacketEvents' ChatType: a chat type's decoration, and a type bound to its sender. */
package com.github.retrooper.packetevents.protocol.chat;

import net.kyori.adventure.text.Component;

public final class ChatType {
    private final ChatTypeDecoration chatDecoration;

    public ChatType(ChatTypeDecoration chatDecoration) {
        this.chatDecoration = chatDecoration;
    }

    public ChatTypeDecoration getChatDecoration() {
        return chatDecoration;
    }

    /** A chat type with its parameters: the sender's name and, for direct messages, the target's. */
    public static final class Bound {
        private final ChatType type;
        private final Component name;
        private final Component targetName;

        public Bound(ChatType type, Component name, Component targetName) {
            this.type = type;
            this.name = name;
            this.targetName = targetName;
        }

        public ChatType getType() {
            return type;
        }

        public Component getName() {
            return name;
        }

        public Component getTargetName() {
            return targetName;
        }
    }
}
