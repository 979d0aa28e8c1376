/*
 * Custom packet payload carrying a yes/no answer, leave, as a single boolean under the
 * memory_door_response identifier.
 */
package com.calsavan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MemoryDoorResponsePayload(boolean leave) implements CustomPacketPayload {
    public static final Type<MemoryDoorResponsePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("calsavan", "memory_door_response"));

    /**
     * One byte goes on the wire, and the decoder rebuilds the record from it. A component added to
     * the record without a matching codec entry would not be sent.
     */
    public static final StreamCodec<ByteBuf, MemoryDoorResponsePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, MemoryDoorResponsePayload::leave,
                    MemoryDoorResponsePayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
