/*
 * Makes a held photograph item whose tooltip lore rotates through eight three-line captions while
 * it drains the holder's willpower. On the server, inventoryTick acts only for a ServerPlayer with
 * the stack selected. On game-time multiples of 300 it advances an index kept in the stack's
 * custom data and rewrites the lore through applyLore. On multiples of 60 it calls
 * WillpowerManager.drainWillpower. create builds a stack showing caption 0 without storing an
 * index.
 */
package com.calsavan.horror;

import com.calsavan.CalsavanMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public final class PhotographItem extends Item {
   private static final String NBT_KEY = "calsavan_photo_idx";
   private static final int DRAIN_INTERVAL = 60;
   private static final float DRAIN_AMOUNT = 0.3F;
   private static final int ROTATE_INTERVAL = 300;
   /**
    * Each row is one caption: a shared gray opening line, then two dark gray italic lines. The row
    * count sets where the rotating index wraps, so adding a row lengthens the cycle without other
    * changes.
    */
   private static final Component[][] DESCRIPTIONS = new Component[][]{
      {
         Component.literal("A photograph of somewhere familiar.").withStyle(ChatFormatting.GRAY),
         Component.literal("There is a figure behind you.").withStyle(new ChatFormatting[]{ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC}),
         Component.literal("You were alone when it was taken.").withStyle(new ChatFormatting[]{ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC})
      },
      {
         Component.literal("A photograph of somewhere familiar.").withStyle(ChatFormatting.GRAY),
         Component.literal("The window in the photo is open.").withStyle(new ChatFormatting[]{ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC}),
         Component.literal("You never leave windows open.").withStyle(new ChatFormatting[]{ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC})
      },
      {
         Component.literal("A photograph of somewhere familiar.").withStyle(ChatFormatting.GRAY),
         Component.literal("Something stands at the treeline.").withStyle(new ChatFormatting[]{ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC}),
         Component.literal("It wasn't there before.").withStyle(new ChatFormatting[]{ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC})
      },
      {
         Component.literal("A photograph of somewhere familiar.").withStyle(ChatFormatting.GRAY),
         Component.literal("There is a face in the reflection.").withStyle(new ChatFormatting[]{ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC}),
         Component.literal("It is not yours.").withStyle(new ChatFormatting[]{ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC})
      },
      {
         Component.literal("A photograph of somewhere familiar.").withStyle(ChatFormatting.GRAY),
         Component.literal("Someone is sitting in your chair.").withStyle(new ChatFormatting[]{ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC}),
         Component.literal("They are looking at the camera.").withStyle(new ChatFormatting[]{ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC})
      },
      {
         Component.literal("A photograph of somewhere familiar.").withStyle(ChatFormatting.GRAY),
         Component.literal("The door is open.").withStyle(new ChatFormatting[]{ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC}),
         Component.literal("You always lock the door.").withStyle(new ChatFormatting[]{ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC})
      },
      {
         Component.literal("A photograph of somewhere familiar.").withStyle(ChatFormatting.GRAY),
         Component.literal("The shadows don't match the light.").withStyle(new ChatFormatting[]{ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC}),
         Component.literal("Something is blocking it.").withStyle(new ChatFormatting[]{ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC})
      },
      {
         Component.literal("A photograph of somewhere familiar.").withStyle(ChatFormatting.GRAY),
         Component.literal("There are handprints on the glass.").withStyle(new ChatFormatting[]{ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC}),
         Component.literal("From the inside.").withStyle(new ChatFormatting[]{ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC})
      }
   };

   public PhotographItem(Item.Properties props) {
      super(props);
   }

   /**
    * Timing comes from the level's game time, not a per-stack counter, so every selected
    * photograph fires on the same ticks. Because 300 is a multiple of 60, a rotation tick such as
    * 600 also drains.
    */
   public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
      // Client-side calls return without touching the stack or willpower.
      if (!level.isClientSide()) {
         if (entity instanceof ServerPlayer player) {
            // Carrying the photograph in an unselected slot neither rotates its caption nor
            // drains.
            if (!isSelected) {
               return;
            }

            long tick = level.getGameTime();
            // Cycle to the next description and store its index on the stack
            if (tick % 300L == 0L) {
               CustomData data = (CustomData)stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
               // copyTag yields a separate tag to edit, and the CustomData built from it replaces
               // the component instead of altering the old one in place.
               CompoundTag tag = data.copyTag();
               // A stack without the key reads 0, as create leaves it, so the first rotation
               // yields 1; from 7 the modulo wraps next back to 0.
               int current = tag.getInt("calsavan_photo_idx");
               int next = (current + 1) % DESCRIPTIONS.length;
               tag.putInt("calsavan_photo_idx", next);
               stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
               applyLore(stack, next);
            }

            if (tick % 60L == 0L) {
               // At 0.3 per 60 ticks, one 300-tick caption period drains 1.5 in total.
               WillpowerManager.drainWillpower(player, 0.3F);
            }
         }
      }
   }

   private static void applyLore(ItemStack stack, int idx) {
      // idx must lie in 0 to 7, or the array lookup throws. The chosen row is copied into a list
      // that serves as both the plain and the styled lines of ItemLore, keeping each line's
      // colours.
      List<Component> lines = new ArrayList<>(List.of(DESCRIPTIONS[idx]));
      stack.set(DataComponents.LORE, new ItemLore(lines, lines));
   }

   public static ItemStack create() {
      ItemStack stack = new ItemStack((ItemLike)CalsavanMod.PHOTOGRAPH.get());
      // Only the lore is set here, so a fresh stack shows caption 0 with no stored index, which
      // inventoryTick treats the same as index 0.
      applyLore(stack, 0);
      return stack;
   }
}
