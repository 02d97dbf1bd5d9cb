/*
 * Stand-in for PacketEvents' ChatTypeDecoration: a translation key, the parameters it takes in order
 * and a style. decorate fills the parameters from the bound type and the content.
 */
package com.github.retrooper.packetevents.protocol.chat;

import java.util.List;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.Style;

public final class ChatTypeDecoration {
    public enum Parameter { SENDER, TARGET, CONTENT }

    private final String translationKey;
    private final List<Parameter> parameters;
    private final Style style;

    public ChatTypeDecoration(String translationKey, List<Parameter> parameters, Style style) {
        this.translationKey = translationKey;
        this.parameters = parameters;
        this.style = style;
    }

    public Component decorate(Component content, ChatType.Bound bound) {
        List<Component> args = parameters.stream().map(parameter -> switch (parameter) {
            case SENDER -> bound.getName();
            case TARGET -> bound.getTargetName() == null ? Component.empty() : bound.getTargetName();
            case CONTENT -> content;
        }).toList();
        return Component.translatable(translationKey, style, args);
    }
}
