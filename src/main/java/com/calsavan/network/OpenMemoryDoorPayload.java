/*
 * Empty custom packet payload whose arrival alone is the message, identified by open_memory_door.
 */
package com.calsavan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenMemoryDoorPayload() implements CustomPacketPayload {
    public static final Type<OpenMemoryDoorPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("calsavan", "open_memory_door"));

    /**
     * The unit codec encodes zero bytes and decodes to this one instance, so the record has no
     * state to carry.
     */
    public static final StreamCodec<ByteBuf, OpenMemoryDoorPayload> STREAM_CODEC =
            StreamCodec.unit(new OpenMemoryDoorPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
