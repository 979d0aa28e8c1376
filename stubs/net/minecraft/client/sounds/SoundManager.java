// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.client.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public class SoundManager {
    private final MusicManager music;

    public SoundManager(MusicManager music) {
        this.music = music;
    }

    // Stops the sounds of a source (all of them when id is null); stopping music silences the music manager
    public void stop(ResourceLocation id, SoundSource source) {
        String what = id == null ? "all" : id.toString();
        String from = source == null ? "every source" : source.getName();
        System.out.println("[sound] stop " + what + " in " + from);
        if (source == null || source == SoundSource.MUSIC || source == SoundSource.MASTER) {
            music.stopPlaying();
        }
    }
}
