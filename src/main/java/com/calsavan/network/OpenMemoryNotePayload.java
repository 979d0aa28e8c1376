/*
 * Custom packet payload sending one note id as a fixed-width int under the open_memory_note
 * identifier.
 */
package com.calsavan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenMemoryNotePayload(int noteId) implements CustomPacketPayload {
    public static final Type<OpenMemoryNotePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("calsavan", "open_memory_note"));

    /**
     * ByteBufCodecs.INT writes a fixed four bytes whatever the value, so note id 3 and note id -1
     * cost the same, and any int round-trips unchanged.
     */
    public static final StreamCodec<ByteBuf, OpenMemoryNotePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.INT, OpenMemoryNotePayload::noteId,
                    OpenMemoryNotePayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
