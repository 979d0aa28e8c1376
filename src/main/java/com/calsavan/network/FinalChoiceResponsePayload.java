/*
 * Custom packet payload carrying a two-way final choice as one boolean, fight, under the
 * final_choice_response identifier.
 */
package com.calsavan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record FinalChoiceResponsePayload(boolean fight) implements CustomPacketPayload {
    public static final Type<FinalChoiceResponsePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("calsavan", "final_choice_response"));

    /**
     * Encodes only the fight flag, and decoding reads that byte and passes it to the record
     * constructor. Adding a component to the record means adding a matching codec pair here.
     */
    public static final StreamCodec<ByteBuf, FinalChoiceResponsePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, FinalChoiceResponsePayload::fight,
                    FinalChoiceResponsePayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
