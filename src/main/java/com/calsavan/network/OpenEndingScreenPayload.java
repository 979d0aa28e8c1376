/*
 * Custom packet payload carrying one int, ending, as a variable-length number under the
 * open_ending_screen identifier.
 */
package com.calsavan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenEndingScreenPayload(int ending) implements CustomPacketPayload {
    public static final Type<OpenEndingScreenPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("calsavan", "open_ending_screen"));

    /**
     * Nothing here limits ending to a range, so any int round-trips. Small non-negative values
     * take one byte and negatives take five.
     */
    public static final StreamCodec<ByteBuf, OpenEndingScreenPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, OpenEndingScreenPayload::ending,
                    OpenEndingScreenPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
