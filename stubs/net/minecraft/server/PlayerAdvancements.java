// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** One player's progress on each advancement; completing one is announced in chat. */
public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Map<ResourceLocation, AdvancementProgress> progress = new HashMap<>();

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement.id(), id -> new AdvancementProgress(advancement.value()));
    }

    /** Grants one criterion; true when it was not yet granted. */
    public boolean award(AdvancementHolder advancement, String criterion) {
        AdvancementProgress p = getOrStartProgress(advancement);
        boolean wasDone = p.isDone();
        if (!p.grantProgress(criterion)) {
            return false;
        }
        if (!wasDone && p.isDone()) {
            Component title = advancement.value().title();
            String name = title != null ? title.getString() : advancement.id().toString();
            System.out.println("[chat] " + player.getGameProfile().getName() + " has made the advancement [" + name + "]");
        }
        return true;
    }
}
