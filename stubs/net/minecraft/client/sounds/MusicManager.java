// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.client.sounds;

import net.minecraft.sounds.Music;

// Keeps the playing track: starts the selected music after the silence, stops it when none is selected
public class MusicManager {
    private Music current;
    private int nextSongDelay;

    public void tick(Music selected) {
        if (selected == null) {
            if (current != null) {
                stopPlaying();
            }
            return;
        }
        if (current != null && !current.getEvent().equals(selected.getEvent())) {
            stopPlaying();
            nextSongDelay = 0;
        }
        if (current == null && --nextSongDelay <= 0) {
            current = selected;
            System.out.println("[music] " + selected.getEvent());
        }
    }

    public void stopPlaying() {
        if (current != null) {
            System.out.println("[music] stopped " + current.getEvent());
            nextSongDelay = current.getMinDelay();
            current = null;
        }
    }
}
