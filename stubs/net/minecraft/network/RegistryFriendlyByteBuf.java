// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;

/** A buffer over a netty ByteBuf (sharing its bytes), as payload codecs receive it. */
@SuppressWarnings("deprecation")
public class RegistryFriendlyByteBuf extends DuplicatedByteBuf {
    /**
     * No registry access here, unlike the game's buffer.
     */
    public RegistryFriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}
