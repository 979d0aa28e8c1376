/*
 * Custom packet payload naming which moral choice to present by its ordinal, sent as one
 * variable-length int under open_moral_choice.
 */
package com.calsavan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenMoralChoicePayload(int choiceOrdinal) implements CustomPacketPayload {
    public static final Type<OpenMoralChoicePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("calsavan", "open_moral_choice"));

    /**
     * An ordinal from 0 to 127 fits in one VAR_INT byte. Nothing here checks that the ordinal
     * names a real choice.
     */
    public static final StreamCodec<ByteBuf, OpenMoralChoicePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, OpenMoralChoicePayload::choiceOrdinal,
                    OpenMoralChoicePayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
