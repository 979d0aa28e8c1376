// Stand-in for NeoForge 21.1: only what the calsavan mod calls.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/** Host: the payload types registered for each direction, and their delivery (encode, decode, handle). */
public final class NetworkRegistry {
    private record Registration<T extends CustomPacketPayload>(
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version) {
    }

    private static final Map<ResourceLocation, Registration<?>> TO_CLIENT = new HashMap<>();
    private static final Map<ResourceLocation, Registration<?>> TO_SERVER = new HashMap<>();

    private NetworkRegistry() {
    }

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            boolean toClient, String version) {
        Map<ResourceLocation, Registration<?>> map = toClient ? TO_CLIENT : TO_SERVER;
        if (map.containsKey(type.id())) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered for "
                + (toClient ? "clientbound" : "serverbound") + " play");
        }
        map.put(type.id(), new Registration<>(codec, handler, version));
    }

    /**
     * Encodes the payload with its registered codec into a netty buffer, decodes it and hands the copy to
     * the handler registered for that direction, with {@code receiver} giving the context's player.
     */
    @SuppressWarnings("unchecked")
    public static void deliver(CustomPacketPayload payload, boolean toClient, Supplier<? extends Player> receiver) {
        ResourceLocation id = payload.type().id();
        Registration<CustomPacketPayload> registration =
            (Registration<CustomPacketPayload>) (toClient ? TO_CLIENT : TO_SERVER).get(id);
        if (registration == null) {
            throw new UnsupportedOperationException("Payload " + id + " may not be sent to the "
                + (toClient ? "client" : "server") + ": it is not registered for that direction");
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        registration.codec().encode(buffer, payload);
        CustomPacketPayload received = registration.codec().decode(buffer);
        if (buffer.isReadable()) {
            throw new IllegalStateException("Payload " + id + " left " + buffer.readableBytes() + " bytes unread");
        }
        // The handler runs inside this call, on the sender's thread; NeoForge sends the payload
        // over the connection and by default handles it later on the receiver's main thread.
        registration.handler().handle(received, receiver::get);
    }

    /** Checks that the payload may be sent in that direction, without delivering it. */
    public static void checkRegistered(CustomPacketPayload payload, boolean toClient) {
        ResourceLocation id = payload.type().id();
        if (!(toClient ? TO_CLIENT : TO_SERVER).containsKey(id)) {
            throw new UnsupportedOperationException("Payload " + id + " may not be sent to the "
                + (toClient ? "client" : "server") + ": it is not registered for that direction");
        }
    }
}
