// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

/** A boss bar shown to its players; every visible change is printed as a {@code [bossbar]} line. */
public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private int shownPercent = -1;

    /**
     * The overlay argument is ignored here, whereas Minecraft's ServerBossEvent passes it on to
     * BossEvent.
     */
    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(name, color);
    }

    /**
     * Prints a console line where Minecraft's ServerBossEvent sends an update packet to each of
     * the bar's players.
     */
    private void show(String what) {
        if (players.isEmpty()) return;
        StringBuilder who = new StringBuilder();
        for (ServerPlayer p : players) {
            if (who.length() > 0) who.append(", ");
            who.append(p.getGameProfile().getName());
        }
        System.out.println("[bossbar] " + name.getString() + " " + what + " (" + who + ")");
    }

    private String state() {
        return color.name().toLowerCase(Locale.ROOT) + " " + Math.round(progress * 100) + "%"
            + (darkenScreen ? " darkened" : "");
    }

    public void addPlayer(ServerPlayer player) {
        if (players.add(player)) {
            shownPercent = Math.round(progress * 100);
            System.out.println("[bossbar] " + name.getString() + " shown to "
                + player.getGameProfile().getName() + " " + state());
        }
    }

    public void removePlayer(ServerPlayer player) {
        if (players.remove(player)) {
            System.out.println("[bossbar] " + name.getString() + " hidden from "
                + player.getGameProfile().getName());
        }
    }

    public void removeAllPlayers() {
        for (ServerPlayer p : Set.copyOf(players)) {
            removePlayer(p);
        }
    }

    @Override
    public void setName(Component name) {
        boolean changed = !name.getString().equals(this.name.getString());
        super.setName(name);
        if (changed) show("renamed");
    }

    @Override
    public void setColor(BossBarColor color) {
        boolean changed = color != this.color;
        super.setColor(color);
        if (changed) show("now " + state());
    }

    @Override
    public void setProgress(float progress) {
        super.setProgress(Math.max(0.0F, Math.min(1.0F, progress)));
        int percent = Math.round(this.progress * 100);
        // Only a visible step is printed, so a flickering bar does not flood the console.
        if (shownPercent < 0 || Math.abs(percent - shownPercent) >= 10 || (percent == 0) != (shownPercent == 0)) {
            shownPercent = percent;
            show("at " + state());
        }
    }

    @Override
    public BossEvent setDarkenScreen(boolean darkenScreen) {
        boolean changed = darkenScreen != this.darkenScreen;
        super.setDarkenScreen(darkenScreen);
        if (changed) show("now " + state());
        return this;
    }
}
