// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.server.level;

import java.util.Locale;
import java.util.Set;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * The player on the server. What it is sent (chat, action bar, sounds) is printed on the console.
 * The public methods marked "Host side: verb" are what the start calls for a player's actions.
 */
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private final PlayerAdvancements advancements;
    private GameType gameMode = GameType.SURVIVAL;
    private int permissionLevel;
    private BlockPos respawnPosition;
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        this.server = server;
        this.advancements = new PlayerAdvancements(this);
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    // ---- game mode and permissions ----

    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
    }

    @Override
    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    // A creative player takes no damage but the void's and /kill's, as in the game.
    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return super.isInvulnerableTo(source) || isCreative() && !source.getMsgId().equals("outOfWorld")
            && !source.getMsgId().equals("genericKill");
    }

    /** Host side: the operator level (0-4) the player's commands run with. */
    public int getPermissionLevel() {
        return permissionLevel;
    }

    /** Host side: sets the operator level (the start gives 4). */
    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    // ---- what the player sees and hears ----

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        // a player sees the colours, not the section-sign codes
        System.out.println((overlay ? "[actionbar] " : "[chat] ") + message.getString().replaceAll("\u00a7.", ""));
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        sendSystemMessage(message, actionBar);
    }

    @Override
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
        System.out.println(String.format(Locale.ROOT, "[sound] %s at %.1f %.1f %.1f vol %.2f pitch %.2f",
            sound.getLocation(), getX(), getY(), getZ(), volume, pitch));
    }

    // ---- respawn point, dimensions ----

    public BlockPos getRespawnPosition() {
        return respawnPosition;
    }

    public ResourceKey<Level> getRespawnDimension() {
        return respawnDimension;
    }

    public void setRespawnPosition(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced,
                                   boolean sendMessage) {
        if (pos != null && sendMessage && !pos.equals(respawnPosition)) {
            sendSystemMessage(Component.literal("Respawn point set"));
        }
        this.respawnPosition = pos;
        this.respawnDimension = pos == null ? Level.OVERWORLD : dimension;
    }

    /** Moves the player, into another level if need be; a change of level fires PlayerChangedDimensionEvent. */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = serverLevel();
        if (level == from) {
            moveTo(x, y, z, yRot, xRot);
            return;
        }
        if (isSleeping()) {
            stopSleepInBed(true, true);
        }
        setLevel(level);
        moveTo(x, y, z, yRot, xRot);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), level.dimension()));
    }

    /** Moves the player; coordinates named in relative are added to the current ones. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative,
                              float yRot, float xRot) {
        teleportTo(level,
            relative.contains(RelativeMovement.X) ? getX() + x : x,
            relative.contains(RelativeMovement.Y) ? getY() + y : y,
            relative.contains(RelativeMovement.Z) ? getZ() + z : z,
            relative.contains(RelativeMovement.Y_ROT) ? getYRot() + yRot : yRot,
            relative.contains(RelativeMovement.X_ROT) ? getXRot() + xRot : xRot);
        return true;
    }

    // ---- death and respawn ----

    @Override
    public void die(DamageSource source) {
        boolean wasDead = dead;
        super.die(source);
        if (!wasDead && dead) {
            System.out.println("[chat] " + source.getLocalizedDeathMessage(this).getString());
        }
    }

    /**
     * Host side: respawns a dead player (what the death screen's Respawn button does): full health and food,
     * no effects, at its respawn point or the world spawn; fires PlayerRespawnEvent. A living player stays.
     */
    public void respawn() {
        if (!isDeadOrDying()) {
            return;
        }
        ServerLevel target = server.getLevel(respawnDimension);
        BlockPos pos = respawnPosition;
        if (target == null || pos == null) {
            target = server.overworld();
            pos = target.getSharedSpawnPos();
        }
        dead = false;
        deathTime = 0;
        hurtTime = 0;
        removeAllEffects();
        setHealth(getMaxHealth());
        foodData = new FoodData();
        experienceLevel = 0;
        experienceProgress = 0.0F;
        totalExperience = 0;
        fallDistance = 0.0F;
        setDeltaMovement(Vec3.ZERO);
        setLevel(target);
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(this));
    }

    // ---- ticking ----

    @Override
    public void tick() {
        super.tick();
        // The night passes once every player in this level has slept long enough.
        if (isSleepingLongEnough()) {
            ServerLevel level = serverLevel();
            boolean all = true;
            for (ServerPlayer p : level.players()) {
                if (!p.isSleepingLongEnough()) all = false;
            }
            if (all) {
                long day = level.getDayTime() + 24000L;
                level.setDayTime(day - day % 24000L);
                for (ServerPlayer p : level.players()) {
                    p.stopSleepInBed(false, false);
                }
            }
        }
    }

    // ---- Host side: verbs a player does (the start calls these) ----

    /**
     * Host side: verb "use": right-click with the item in hand into the air. Fires RightClickItem,
     * then Item.use (food starts being eaten: the ticks that follow finish it).
     */
    public InteractionResult useItem(InteractionHand hand) {
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(this, hand)).isCanceled()) {
            return InteractionResult.PASS;
        }
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty()) {
            return InteractionResult.PASS;
        }
        InteractionResultHolder<ItemStack> result = stack.getItem().use(level(), this, hand);
        if (result.getObject() != stack) {
            setItemInHand(hand, result.getObject());
        }
        return result.getResult();
    }

    /**
     * Host side: verb "use on a block": right-click on the block at pos. Fires RightClickBlock; unless cancelled,
     * the block reacts (a button is pressed, a door opens) or else the held item's useOn runs.
     */
    public InteractionResult useItemOn(InteractionHand hand, BlockPos pos) {
        return useItemOn(hand, pos, Direction.UP);
    }

    /** Host side: verb "use on a block", clicking the given face of the block. */
    public InteractionResult useItemOn(InteractionHand hand, BlockPos pos, Direction face) {
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(this, hand, pos)).isCanceled()) {
            return InteractionResult.PASS;
        }
        Level level = level();
        BlockState state = level.getBlockState(pos);
        if (!isShiftKeyDown() && state.getBlock().useWithoutItem(state, level, pos, this)) {
            return InteractionResult.SUCCESS;
        }
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty()) {
            return InteractionResult.PASS;
        }
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false);
        return stack.getItem().useOn(new UseOnContext(this, hand, hit));
    }

    /**
     * Host side: verb "sleep": lies down in the bed at pos; sets the respawn point there.
     * Only at night or in a thunderstorm, as in the game.
     */
    public boolean sleepInBed(BlockPos bedPos) {
        if (isSleeping()) {
            return false;
        }
        if (level().isDay() && !level().isThundering()) {
            displayClientMessage(Component.literal("You can sleep only at night or during thunderstorms"), true);
            return false;
        }
        setRespawnPosition(level().dimension(), bedPos, getYRot(), false, true);
        startSleepInBed(bedPos);
        return true;
    }

    /**
     * Host side: verb "break": breaks the block at pos. Fires BlockEvent.BreakEvent; unless cancelled the held
     * item's mineBlock runs (not in creative) and the block is destroyed (dropping its item, not in creative).
     */
    public boolean breakBlock(BlockPos pos) {
        Level level = level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, this)).isCanceled()) {
            return false;
        }
        ItemStack tool = getMainHandItem();
        if (!isCreative() && !tool.isEmpty()) {
            tool.getItem().mineBlock(tool, level, state, pos, this);
        }
        return level.destroyBlock(pos, !isCreative(), this);
    }

    /**
     * Host side: verb "place": puts a block where there is air, as the player placing it;
     * fires BlockEvent.EntityPlaceEvent and takes the block back if it is cancelled.
     */
    public boolean placeBlock(BlockPos pos, BlockState state) {
        Level level = level();
        BlockState before = level.getBlockState(pos);
        if (!before.isAir() || !level.setBlock(pos, state, 3)) {
            return false;
        }
        if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, state, this)).isCanceled()) {
            level.setBlock(pos, before, 3);
            return false;
        }
        return true;
    }

    /** Host side: verb "attack": an attack on target with what the player holds; fires AttackEntityEvent, then hurts. */
    public void attack(Entity target) {
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled()) {
            return;
        }
        ItemStack weapon = getMainHandItem();
        if (target.hurt(damageSources().playerAttack(this), getAttackDamage())
                && target instanceof LivingEntity living && !weapon.isEmpty()) {
            weapon.getItem().hurtEnemy(weapon, living, this);
        }
    }

    /** Host side: verb "say": a chat line. Fires ServerChatEvent; unless cancelled it is shown as chat. */
    public void chat(String text) {
        if (NeoForge.EVENT_BUS.post(new ServerChatEvent(this, text)).isCanceled()) {
            return;
        }
        System.out.println("[chat] <" + getGameProfile().getName() + "> " + text);
    }

    /** Host side: verb "craft": the player takes a crafted stack out of the crafting grid (ItemCraftedEvent). */
    public ItemStack craft(ItemStack crafted) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(this, crafted));
        ItemStack taken = crafted.copy();
        getInventory().add(crafted);
        if (!crafted.isEmpty()) {
            drop(crafted, false);
        }
        return taken;
    }
}
