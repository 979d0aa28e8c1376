/*
 * Field-less custom packet payload used as a bare signal under the open_choice_screen identifier.
 */
package com.calsavan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenChoiceScreenPayload() implements CustomPacketPayload {
    public static final Type<OpenChoiceScreenPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("calsavan", "open_choice_screen"));
    /**
     * No bytes are written or read, and every decode returns this shared instance, so the record
     * must stay without components for the codec to remain correct.
     */
    public static final StreamCodec<ByteBuf, OpenChoiceScreenPayload> STREAM_CODEC =
            StreamCodec.unit(new OpenChoiceScreenPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
