/*
 * Server-side helpers that send sounds either to one player's client or to everyone near a block,
 * plus a randomized heartbeat that may skip a beat or add a quieter echo beat.
 */
package com.calsavan.horror;

import com.calsavan.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public final class HorrorSoundUtil {
    private HorrorSoundUtil() {}

    /**
     * Only this player hears it, at the player's own position.
     */
    public static void playForPlayer(ServerPlayer player, SoundEvent sound, SoundSource source, float volume, float pitch) {
        player.playNotifySound(sound, source, volume, pitch);
    }

    /**
     * Builds the packet directly at the player's current coordinates, seeding sound variation from
     * the level's random source.
     */
    public static void playForPlayer(ServerPlayer player, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        player.connection.send(new ClientboundSoundPacket(
                sound,
                source,
                player.getX(),
                player.getY(),
                player.getZ(),
                volume,
                pitch,
                player.level().getRandom().nextLong()));
    }

    /**
     * Stops matching sounds on this player's client only.
     */
    public static void stopSoundForPlayer(ServerPlayer player, SoundEvent sound, SoundSource source) {
        player.connection.send(new ClientboundStopSoundPacket(sound.getLocation(), source));
    }

    public static void playIrregularHeartbeat(ServerPlayer player, ServerLevel level, float baseVolume, float skipChance) {
        RandomSource random = level.getRandom();
        // A skipChance of 0 never skips and 1 always skips.
        if (random.nextFloat() < skipChance) return;

        // Pitch falls in 0.30 to 0.55 and volume in 85% to 115% of baseVolume; rolls of 0.5 give
        // pitch 0.425 and exactly baseVolume.
        float pitch = 0.30F + random.nextFloat() * 0.25F;
        float volume = baseVolume * (0.85F + random.nextFloat() * 0.3F);
        playForPlayer(player, ModSounds.HEARTBEAT.get(), SoundSource.AMBIENT, volume, pitch);

        // An 8% roll adds a second beat at 60% volume and 0.1 higher pitch.
        if (random.nextFloat() < 0.08F) {
            playForPlayer(player, ModSounds.HEARTBEAT.get(), SoundSource.AMBIENT, volume * 0.6F, pitch + 0.1F);
        }
    }

    /**
     * Same beat logic, but played in the world at a block; the null player excludes no nearby
     * listener.
     */
    public static void playIrregularHeartbeatAt(ServerLevel level, BlockPos pos, float baseVolume, float skipChance) {
        RandomSource random = level.getRandom();
        if (random.nextFloat() < skipChance) return;

        float pitch = 0.30F + random.nextFloat() * 0.25F;
        float volume = baseVolume * (0.85F + random.nextFloat() * 0.3F);
        level.playSound(null, pos, ModSounds.HEARTBEAT.get(), SoundSource.AMBIENT, volume, pitch);

        if (random.nextFloat() < 0.08F) {
            level.playSound(null, pos, ModSounds.HEARTBEAT.get(), SoundSource.AMBIENT, volume * 0.6F, pitch + 0.1F);
        }
    }
}
