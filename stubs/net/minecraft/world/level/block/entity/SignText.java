// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.network.chat.Component;

/** The four lines of one side of a sign; changing a line gives a new SignText. */
public class SignText {
    private final Component[] messages;

    public SignText() {
        this(new Component[] {Component.empty(), Component.empty(), Component.empty(), Component.empty()});
    }

    private SignText(Component[] messages) {
        this.messages = messages;
    }

    public SignText setMessage(int line, Component message) {
        Component[] copy = messages.clone();
        copy[line] = message;
        return new SignText(copy);
    }
}
