/*
 * Gives each player a one-time food kit on login when the config enables it. A flag in a compound
 * nested inside the player's persistent NBT records that the kit was given. The flag is set before
 * six apples, six carrots and six potatoes are added and a message is shown in chat.
 */
package com.calsavan.horror;

import com.calsavan.Config;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class StarterKitHandler {

    private static final String RECEIVED_TAG = "calsavan_starter_received";

    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // While disabled no flag is written, so enabling the kit later still gives it to existing
        // players on their next login.
        if (!Config.starterKitEnabled) return;
        // Store persisted data in player's persistent NBT
        CompoundTag persistedData = player.getPersistentData();
        // getCompound returns an empty compound when the key is missing, so a first login reads
        // the flag as false.
        CompoundTag fabricData = persistedData.getCompound("PlayerPersisted");
        if (fabricData.getBoolean(RECEIVED_TAG)) return;

        fabricData.putBoolean(RECEIVED_TAG, true);
        // Putting the compound back is needed because on first login getCompound's result is not
        // yet attached to persistedData.
        persistedData.put("PlayerPersisted", fabricData);

        // 6 apples + 6 carrots + 6 potatoes
        player.getInventory().add(new ItemStack(Items.APPLE, 6));
        player.getInventory().add(new ItemStack(Items.CARROT, 6));
        player.getInventory().add(new ItemStack(Items.POTATO, 6));

        player.displayClientMessage(
            Component.literal("Something stirs in the dark.")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC),
            false
        );
    }
}
