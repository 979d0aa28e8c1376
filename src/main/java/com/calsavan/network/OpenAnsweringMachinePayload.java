/*
 * Empty custom packet payload that serves purely as a signal, identified by open_answering_machine
 * and carrying no fields.
 */
package com.calsavan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Opens the answering machine screen on the client. */
public record OpenAnsweringMachinePayload() implements CustomPacketPayload {
    public static final Type<OpenAnsweringMachinePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("calsavan", "open_answering_machine"));

    /**
     * The unit codec writes nothing and hands back this single instance on every decode.
     */
    public static final StreamCodec<ByteBuf, OpenAnsweringMachinePayload> STREAM_CODEC =
            StreamCodec.unit(new OpenAnsweringMachinePayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
