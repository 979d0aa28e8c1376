/*
 * Field-less custom packet payload whose arrival alone signals the event. The body is empty, and
 * only its type identifier tells it apart from other packets.
 */
package com.calsavan.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AnsweringMachinePlayedPayload() implements CustomPacketPayload {
    public static final Type<AnsweringMachinePlayedPayload> TYPE = new Type(ResourceLocation.fromNamespaceAndPath("calsavan", "answering_machine_played"));
    /**
     * The unit codec writes zero bytes and decodes every packet to this one shared instance.
     */
    public static final StreamCodec<ByteBuf, AnsweringMachinePlayedPayload> STREAM_CODEC = StreamCodec.unit(new AnsweringMachinePlayedPayload());

    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
