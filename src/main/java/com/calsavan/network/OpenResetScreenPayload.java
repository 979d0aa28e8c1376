/*
 * Field-less custom packet payload acting as a plain signal under the open_reset_screen
 * identifier.
 */
package com.calsavan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenResetScreenPayload() implements CustomPacketPayload {
    public static final Type<OpenResetScreenPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("calsavan", "open_reset_screen"));
    /**
     * The unit codec reads and writes no bytes and always decodes to this one instance.
     */
    public static final StreamCodec<ByteBuf, OpenResetScreenPayload> STREAM_CODEC = StreamCodec.unit(new OpenResetScreenPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
