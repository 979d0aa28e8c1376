// Stand-in for NeoForge 21.1: only what the calsavan mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.sounds.Music;
import net.neoforged.bus.api.Event;

public class SelectMusicEvent extends Event {
    private Music music;

    public SelectMusicEvent(Music music) {
        this.music = music;
    }

    public Music getMusic() {
        return music;
    }

    // null: no music plays
    public void overrideMusic(Music newMusic) {
        this.music = newMusic;
    }
}
