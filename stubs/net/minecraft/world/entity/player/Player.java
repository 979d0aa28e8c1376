// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.CanContinueSleepingEvent;
import net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent;

/** A player: inventory, hunger, experience, sleep. Server and client players both extend it. */
public abstract class Player extends LivingEntity {
    public static final int SLEEP_DURATION = 100;

    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    protected FoodData foodData = new FoodData();
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    private int sleepCounter;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    public Inventory getInventory() {
        return inventory;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public boolean isCreative() {
        // Fixed false here; the game asks the player's game mode.
        return false;
    }

    // ---- equipment lives in the inventory ----

    @Override
    public Iterable<ItemStack> getArmorSlots() {
        return inventory.armor;
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            // Any other slot reads armor by index; the game returns an empty stack for slots that
            // are not player armor.
            default -> inventory.armor.get(slot.getIndex());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setItem(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            default -> inventory.armor.set(slot.getIndex(), stack);
        }
    }

    // ---- messages and sounds (shown by the server player) ----

    public void displayClientMessage(Component message, boolean actionBar) {
    }

    public void sendSystemMessage(Component message) {
    }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** Whether the held item gets the block's drops: not when its tier's tag marks the block incorrect. */
    public boolean hasCorrectToolForDrops(BlockState state) {
        // The game checks whether a block that needs a proper tool gets one from the held item;
        // this stub passes any item that isn't a TieredItem, bare hands too.
        return !(getMainHandItem().getItem() instanceof TieredItem tool
            && state.is(tool.getTier().getIncorrectBlocksForDrops()));
    }

    // ---- food ----

    public boolean canEat(boolean canAlwaysEat) {
        return canAlwaysEat || foodData.needsFood() || isCreative();
    }

    /** Eats the stack's food: hunger and saturation go up (a burp is heard), one is used up. */
    public ItemStack eat(Level level, ItemStack stack) {
        FoodProperties food = stack.getItem().getFoodProperties();
        if (food != null) {
            foodData.eat(food);
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.PLAYER_BURP, SoundSource.PLAYERS, 0.5F,
                level().random.nextFloat() * 0.1F + 0.9F);
        }
        stack.consume(1, this);
        return stack;
    }

    // ---- experience ----

    public void giveExperiencePoints(int points) {
        experienceProgress += (float) points / getXpNeededForNextLevel();
        totalExperience = Math.max(0, Math.min(totalExperience + points, Integer.MAX_VALUE));
        while (experienceProgress < 0.0F) {
            float rest = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                giveExperienceLevels(-1);
                experienceProgress = 1.0F + rest / getXpNeededForNextLevel();
            } else {
                giveExperienceLevels(-1);
                experienceProgress = 0.0F;
            }
        }
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public void giveExperienceLevels(int levels) {
        // The game also plays the level-up sound when a gain lands on a multiple of five levels;
        // this stub makes no sound.
        experienceLevel += levels;
        if (experienceLevel < 0) {
            experienceLevel = 0;
            experienceProgress = 0.0F;
            totalExperience = 0;
        }
    }

    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        if (experienceLevel >= 15) return 37 + (experienceLevel - 15) * 5;
        return 7 + experienceLevel * 2;
    }

    // ---- dropping items ----

    /** Throws the stack out in front of the player; the item entity is added to the level. */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        // includeThrowerName is ignored and the throw has no random spread here, unlike the game.
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        Vec3 look = getLookAngle();
        item.setDeltaMovement(look.x * 0.3, look.y * 0.3 + 0.1, look.z * 0.3);
        if (!level().isClientSide) {
            level().addFreshEntity(item);
        }
        return item;
    }

    @Override
    protected void dropEquipment() {
        // Unlike the game, the keepInventory rule and the curse of vanishing are not checked;
        // every stack falls.
        for (ItemStack stack : inventory.removeAllItems()) {
            spawnAtLocation(stack, 0.0F);
        }
    }

    // ---- sleep ----

    /** Lies down in the bed at pos. */
    public void startSleepInBed(BlockPos pos) {
        startSleeping(pos);
        sleepCounter = 0;
    }

    /**
     * Gets up. wakeImmediately: woken before the night was slept through.
     * Fires PlayerWakeUpEvent.
     */
    public void stopSleepInBed(boolean wakeImmediately, boolean updateLevel) {
        NeoForge.EVENT_BUS.post(new PlayerWakeUpEvent(this, wakeImmediately));
        // updateLevel is ignored here; in the game it makes the server level recount its sleeping
        // players.
        stopSleeping();
        sleepCounter = wakeImmediately ? 0 : SLEEP_DURATION;
    }

    public boolean isSleepingLongEnough() {
        return isSleeping() && sleepCounter >= SLEEP_DURATION;
    }

    // ---- ticking ----

    @Override
    public void tick() {
        if (isSleeping()) {
            sleepCounter = Math.min(sleepCounter + 1, SLEEP_DURATION);
            if (!level().isClientSide) {
                CanContinueSleepingEvent event = NeoForge.EVENT_BUS.post(
                    new CanContinueSleepingEvent(this, !level().isDay()));
                if (!event.mayContinueSleeping()) {
                    stopSleepInBed(false, true);
                }
            }
        } else if (sleepCounter > 0) {
            sleepCounter++;
            if (sleepCounter >= SLEEP_DURATION + 10) {
                sleepCounter = 0;
            }
        }
        super.tick();
        if (!level().isClientSide && !isDeadOrDying()) {
            foodData.tick();
            touchNearbyEntities();
        }
        inventory.tick();
    }

    /** What the player walks into is touched: items on the ground are picked up, experience orbs taken. */
    private void touchNearbyEntities() {
        if (isSpectator()) return;
        AABB box = getBoundingBox();
        AABB reach = new AABB(box.minX - 1.0, box.minY - 0.5, box.minZ - 1.0, box.maxX + 1.0, box.maxY + 0.5, box.maxZ + 1.0);
        for (Entity entity : level().getEntitiesOfClass(Entity.class, reach)) {
            if (entity != this && !entity.isRemoved()) {
                entity.playerTouch(this);
            }
        }
    }

    @Override
    protected void tickDeath() {
        // A dead player lies until it respawns; it is not removed from the world.
        deathTime = Math.min(deathTime + 1, 20);
    }

    /** Host side: the damage of an attack by this player: its attack damage plus what the held item adds. */
    public float getAttackDamage() {
        double damage = getAttributeValue(Attributes.ATTACK_DAMAGE);
        for (ItemAttributeModifiers.Entry entry : getMainHandItem().getItem().getDefaultAttributeModifiers().modifiers()) {
            if (entry.attribute() == Attributes.ATTACK_DAMAGE) {
                damage += entry.modifier().amount();
            }
        }
        return (float) damage;
    }
}
