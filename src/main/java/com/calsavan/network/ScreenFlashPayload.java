/*
 * Custom packet payload carrying a flash length in ticks as a fixed four-byte int, with a codec
 * bound to RegistryFriendlyByteBuf.
 */
package com.calsavan.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Brief full-screen flash effect. */
public record ScreenFlashPayload(int durationTicks) implements CustomPacketPayload {
    public static final Type<ScreenFlashPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("calsavan", "screen_flash"));

    /**
     * Any int decodes unchanged, including zero or negative durations. The codec does not clamp,
     * so 20 arrives as 20, in four bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ScreenFlashPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.INT, ScreenFlashPayload::durationTicks,
                    ScreenFlashPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
