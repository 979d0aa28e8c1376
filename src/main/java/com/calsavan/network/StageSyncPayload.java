/*
 * Custom packet payload carrying a single stage index as a variable-length int under the
 * stage_sync identifier.
 */
package com.calsavan.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Syncs the stage index to the client. */
public record StageSyncPayload(int stageIndex) implements CustomPacketPayload {
    public static final Type<StageSyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("calsavan", "stage_sync"));

    /**
     * Only the index travels. Indices from 0 to 127 take one byte and larger ones take more, and
     * the codec applies no bounds, so any int decodes as sent.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StageSyncPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, StageSyncPayload::stageIndex,
                    StageSyncPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
