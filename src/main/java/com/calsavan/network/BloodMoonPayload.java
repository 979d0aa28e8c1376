/*
 * Custom packet payload carrying a single on/off flag, encoded as one boolean under the
 * blood_moon_sync identifier.
 */
package com.calsavan.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record BloodMoonPayload(boolean active) implements CustomPacketPayload {
    public static final Type<BloodMoonPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("calsavan", "blood_moon_sync"));

    /**
     * Typed on RegistryFriendlyByteBuf, so it can be used only where that buffer type is supplied.
     * The flag is written as one byte and decoded straight into the constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BloodMoonPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, BloodMoonPayload::active,
                    BloodMoonPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
