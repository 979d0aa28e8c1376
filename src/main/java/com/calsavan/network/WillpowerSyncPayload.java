/*
 * Custom packet payload carrying one willpower amount as a variable-length int under the
 * willpower_sync identifier.
 */
package com.calsavan.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record WillpowerSyncPayload(int willpower) implements CustomPacketPayload {
    public static final Type<WillpowerSyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("calsavan", "willpower_sync"));

    /**
     * Bound to RegistryFriendlyByteBuf. A value like 100 fits in one byte and 200 needs two, while
     * a negative amount would take five, with no range check here.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WillpowerSyncPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, WillpowerSyncPayload::willpower,
                    WillpowerSyncPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
