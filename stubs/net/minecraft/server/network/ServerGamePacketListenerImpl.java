// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.server.level.ServerPlayer;

import java.util.Locale;

/** A player's connection: what is sent to it is what the player sees or hears, printed on the console. */
public class ServerGamePacketListenerImpl {
    public ServerGamePacketListenerImpl(ServerPlayer player) {
    }

    public void send(Packet packet) {
        if (packet instanceof ClientboundSoundPacket p) {
            System.out.println(String.format(Locale.ROOT, "[sound] %s at %.1f %.1f %.1f vol %.2f pitch %.2f",
                p.sound().value().getLocation(), p.x(), p.y(), p.z(), p.volume(), p.pitch()));
        } else if (packet instanceof ClientboundStopSoundPacket p) {
            System.out.println("[sound] stop " + p.name());
        } else if (packet instanceof ClientboundSetTitleTextPacket p) {
            System.out.println("[title] " + p.text().getString());
        } else if (packet instanceof ClientboundSetSubtitleTextPacket p) {
            System.out.println("[subtitle] " + p.text().getString());
        }
        // ClientboundSetTitlesAnimationPacket only sets the title's fade and stay times.
    }
}
