/*
 * Empty custom packet payload whose arrival is the whole message; nothing is written beyond its
 * confirm_reset type identifier.
 */
package com.calsavan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ConfirmResetPayload() implements CustomPacketPayload {
    public static final Type<ConfirmResetPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("calsavan", "confirm_reset"));
    /**
     * Every decoded packet yields this same instance, since the unit codec reads and writes no
     * bytes.
     */
    public static final StreamCodec<ByteBuf, ConfirmResetPayload> STREAM_CODEC = StreamCodec.unit(new ConfirmResetPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
