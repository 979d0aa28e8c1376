/*
 * Custom packet payload naming a world effect by integer id, sent as a variable-length int. The
 * two constants give the ids defined here.
 */
package com.calsavan.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Triggers a world-level visual/ambience effect. */
public record StageEffectPayload(int effectId) implements CustomPacketPayload {
    /**
     * Ids are plain ints rather than an enum, so the codec accepts any value; 0 and 1 each encode
     * to one byte.
     */
    public static final int WORLD_BRIGHTENING = 0;
    public static final int END_AMBIENCE_CORRUPT = 1;

    public static final Type<StageEffectPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("calsavan", "stage_effect"));

    public static final StreamCodec<RegistryFriendlyByteBuf, StageEffectPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, StageEffectPayload::effectId,
                    StageEffectPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
