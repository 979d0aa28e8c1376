// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class Item implements ItemLike {
    public static final ResourceLocation BASE_ATTACK_DAMAGE_ID = ResourceLocation.withDefaultNamespace("base_attack_damage");

    private final int maxStackSize;
    private final int maxDamage;
    private final FoodProperties food;
    private final ItemAttributeModifiers attributes;

    public Item(Properties properties) {
        if (properties.maxDamage > 0 && properties.maxStackSize > 1) {
            throw new IllegalStateException("Item cannot have both durability and be stackable");
        }
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.food = properties.food;
        this.attributes = properties.attributes;
    }

    @Override
    public Item asItem() {
        return this;
    }

    /** The holder under which this item sits in the item registry (fails before registration). */
    public Holder.Reference<Item> builtInRegistryHolder() {
        // An unregistered item throws in this stub, unlike Minecraft, which makes the holder with
        // the item so it exists before registration.
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        if (id == null) {
            throw new IllegalStateException("Item not registered: " + getClass().getName());
        }
        return BuiltInRegistries.ITEM.getHolderOrThrow(ResourceKey.create(Registries.ITEM, id));
    }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath();
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId());
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public int getMaxDamage() {
        return maxDamage;
    }

    public FoodProperties getFoodProperties() {
        return food;
    }

    public ItemAttributeModifiers getDefaultAttributeModifiers() {
        return attributes;
    }

    /** Right-click with the item in hand. Food starts being eaten (if the player may eat); the rest passes. */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (food == null) {
            return InteractionResultHolder.pass(stack);
        }
        if (player.canEat(food.canAlwaysEat())) {
            player.startUsingItem(hand);
            return InteractionResultHolder.consume(stack);
        }
        return InteractionResultHolder.fail(stack);
    }

    /** Right-click on a block with the item in hand. */
    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** The item has been used to the end (food eaten): the entity eats it and one is used up. */
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // Only a player eats in this stub; Minecraft lets any living entity eat the food.
        if (food != null && entity instanceof Player player) {
            return player.eat(level, stack);
        }
        return stack;
    }

    public float getDestroySpeed(ItemStack stack, BlockState state) {
        return 1.0F;
    }

    /** A block was broken with this item. */
    public boolean mineBlock(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity miner) {
        return false;
    }

    /** An entity was hit with this item. */
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        return false;
    }

    /** Each tick while the stack is in an inventory. */
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? super.toString() : id.toString();
    }

    public static class Properties {
        private int maxStackSize = 64;
        private int maxDamage;
        private FoodProperties food;
        private ItemAttributeModifiers attributes = ItemAttributeModifiers.EMPTY;

        public Properties food(FoodProperties food) {
            this.food = food;
            return this;
        }

        public Properties stacksTo(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }

        public Properties durability(int maxDamage) {
            this.maxDamage = maxDamage;
            this.maxStackSize = 1;
            return this;
        }

        /**
         * The rarity is dropped in this stub; in Minecraft it sets the colour of the item's name.
         */
        public Properties rarity(Rarity rarity) {
            return this;
        }

        /**
         * Ignored in this stub; in Minecraft a dropped stack of such an item is not destroyed by
         * fire or lava.
         */
        public Properties fireResistant() {
            return this;
        }

        public Properties attributes(ItemAttributeModifiers attributes) {
            this.attributes = attributes;
            return this;
        }
    }
}
