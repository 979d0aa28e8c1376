// Stand-in for NeoForge 21.1: only what the calsavan mod calls.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The receiving side's player: the client's own player, or the server player who sent it. */
    Player player();
}
