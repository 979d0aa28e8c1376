/*
 * Custom packet payload pairing a choice ordinal with the selected option, both sent as
 * variable-length ints in a fixed order.
 */
package com.calsavan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MoralChoiceResponsePayload(int choiceOrdinal, int selected) implements CustomPacketPayload {
    public static final Type<MoralChoiceResponsePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("calsavan", "moral_choice_response"));

    /**
     * Written choiceOrdinal first, then selected, and read back in that order. A VAR_INT from 0 to
     * 127 takes one byte, so (2, 1) costs two bytes, while a negative value takes five.
     */
    public static final StreamCodec<ByteBuf, MoralChoiceResponsePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, MoralChoiceResponsePayload::choiceOrdinal,
                    ByteBufCodecs.VAR_INT, MoralChoiceResponsePayload::selected,
                    MoralChoiceResponsePayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
