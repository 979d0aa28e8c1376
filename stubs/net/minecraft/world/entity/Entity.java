// Stand-in for Minecraft 1.21.1 Entity: only what the calsavan mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

// Anything that lives in a level: position, rotation, motion, flags, names, tags, persistent data.
// Level.tick calls tick(); discard() marks it removed and the level drops it.
public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final double GRAVITY = 0.08;

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    private double x;
    private double y;
    private double z;
    public double xo;
    public double yo;
    public double zo;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    public boolean horizontalCollision;
    public boolean hurtMarked;
    public float fallDistance;
    public int tickCount;
    public float walkDist;
    public float walkDistO;

    private RemovalReason removalReason;
    private boolean silent;
    private boolean invulnerable;
    private boolean noGravity;
    private boolean invisible;
    private boolean shiftKeyDown;
    private Component customName;
    private boolean customNameVisible;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private int ticksFrozen;
    private final List<Entity> passengers = new ArrayList<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.uuid = new UUID(random.nextLong() & ~0xF000L | 0x4000L, random.nextLong() & 0x3FFFFFFFFFFFFFFFL | 0x8000000000000000L);
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    // ---- identity ----

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Level level() {
        return level;
    }

    // Host-internal: moving an entity to another level (dimension change) sets its level.
    public void setLevel(Level level) {
        this.level = level;
    }

    public MinecraftServer getServer() {
        return level.getServer();
    }

    public RandomSource getRandom() {
        return random;
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    // ---- position and rotation ----

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public float getEyeHeight() {
        return type.getEyeHeight();
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    public Vec3 getEyePosition(float partialTick) {
        double ex = xo + (x - xo) * partialTick;
        double ey = yo + (y - yo) * partialTick + getEyeHeight();
        double ez = zo + (z - zo) * partialTick;
        return new Vec3(ex, ey, ez);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void moveTo(double x, double y, double z) {
        moveTo(x, y, z, yRot, xRot);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
        setYRot(yRot);
        setXRot(xRot);
        yRotO = this.yRot;
        xRotO = this.xRot;
    }

    // Teleport within the current level.
    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z, yRot, xRot);
        fallDistance = 0;
    }

    // Teleport to a position (parts of it relative when listed), in this or another level.
    // Moving to another level takes the entity out of the old one and adds it to the new one.
    public boolean teleportTo(ServerLevel target, double x, double y, double z, Set<RelativeMovement> relative,
                              float yRot, float xRot) {
        double nx = relative.contains(RelativeMovement.X) ? this.x + x : x;
        double ny = relative.contains(RelativeMovement.Y) ? this.y + y : y;
        double nz = relative.contains(RelativeMovement.Z) ? this.z + z : z;
        float nyRot = relative.contains(RelativeMovement.Y_ROT) ? this.yRot + yRot : yRot;
        float nxRot = relative.contains(RelativeMovement.X_ROT) ? this.xRot + xRot : xRot;
        // Another level gets this same object, with its id unchanged, unlike Minecraft, which
        // creates a copy of a non-player entity in the target level and removes the original with
        // CHANGED_DIMENSION.
        if (target == level) {
            moveTo(nx, ny, nz, nyRot, nxRot);
            setYHeadRot(nyRot);
            fallDistance = 0;
            return true;
        }
        if (isRemoved()) return false;
        setLevel(target);
        moveTo(nx, ny, nz, nyRot, nxRot);
        setYHeadRot(nyRot);
        fallDistance = 0;
        target.addFreshEntity(this);
        return true;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot % 360.0F));
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1.0F ? xRot : xRotO + (xRot - xRotO) * partialTick;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setYBodyRot(float yBodyRot) {
    }

    // The unit vector the entity looks along (yaw 0 = +z, yaw 90 = -x, pitch 90 = down).
    public Vec3 getLookAngle() {
        return calculateViewVector(xRot, yRot);
    }

    protected static Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double cosPitch = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cosPitch, -Math.sin(pitch), Math.cos(yaw) * cosPitch);
    }

    public AABB getBoundingBox() {
        double half = type.getWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + type.getHeight(), z + half);
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.getX(), other.getY(), other.getZ());
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px;
        double dy = y - py;
        double dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    // ---- motion ----

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double dx, double dy, double dz) {
        setDeltaMovement(new Vec3(dx, dy, dz));
    }

    // A block that stops movement: anything with collision, except an open door or trapdoor.
    protected boolean blocksMovement(BlockPos pos) {
        // Each block with collision counts as a full cube here, apart from an open door or
        // trapdoor; Minecraft collides against each block's own shape, so slabs, fences and the
        // like behave differently.
        BlockState state = level.getBlockState(pos);
        if (!state.getBlock().properties().hasCollision) return false;
        return !(state.hasProperty(BlockStateProperties.OPEN) && state.getValue(BlockStateProperties.OPEN));
    }

    private boolean columnFree(double px, double feetY, double pz) {
        int top = (int) Math.floor(feetY + Math.max(getBbHeight(), 0.1) - 1.0E-4);
        for (int by = (int) Math.floor(feetY); by <= top; by++) {
            if (blocksMovement(BlockPos.containing(px, by, pz))) return false;
        }
        return true;
    }

    protected void move(Vec3 delta, boolean stepUp) {
        double startY = y;
        double nx = x + delta.x;
        double nz = z + delta.z;
        double ny = y;
        horizontalCollision = false;
        if (delta.x != 0 || delta.z != 0) {
            if (!columnFree(nx, ny, nz)) {
                // Stepping here climbs to the next whole block, unlike Minecraft, which steps only
                // up to the entity's step height (0.6 for most mobs), so a full block is not
                // climbed by stepping there.
                double stepped = Math.floor(ny) + 1.0;
                if (stepUp && columnFree(nx, stepped, nz) && columnFree(x, stepped, z)) {
                    ny = stepped;
                } else {
                    horizontalCollision = true;
                    nx = x;
                    nz = z;
                    deltaMovement = new Vec3(0, deltaMovement.y, 0);
                }
            }
        }
        boolean landed = false;
        if (delta.y < 0) {
            double target = ny + delta.y;
            for (int by = (int) Math.floor(ny - 1.0E-4); by >= (int) Math.floor(target); by--) {
                if (blocksMovement(BlockPos.containing(nx, by, nz))) {
                    target = Math.max(target, by + 1.0);
                    landed = true;
                    break;
                }
            }
            ny = target;
        } else if (delta.y > 0) {
            double target = ny + delta.y;
            if (columnFree(nx, target, nz)) {
                ny = target;
            } else {
                deltaMovement = new Vec3(deltaMovement.x, 0, deltaMovement.z);
            }
        }
        if (landed) {
            deltaMovement = new Vec3(deltaMovement.x, 0, deltaMovement.z);
        }
        double dx = nx - x;
        double dz = nz - z;
        walkDist += (float) Math.sqrt(dx * dx + dz * dz) * 0.6F;
        setPos(nx, ny, nz);
        boolean ground = landed || (delta.y <= 0 && blocksMovement(BlockPos.containing(nx, ny - 1.0E-3, nz)));
        checkFallDamage(ny - startY, ground);
        onGround = ground;
    }

    protected void checkFallDamage(double dy, boolean onGroundNow) {
        if (onGroundNow) {
            if (fallDistance > 0) {
                causeFallDamage(fallDistance, 1.0F, damageSources().fall());
            }
            fallDistance = 0;
        } else if (dy < 0) {
            fallDistance -= (float) dy;
        }
    }

    // Gravity and the current motion, for entities that are not driven by anything else.
    protected void applyGravityAndMove() {
        if (!noGravity) {
            deltaMovement = deltaMovement.add(0, -GRAVITY, 0);
        }
        if (deltaMovement.lengthSqr() > 1.0E-7) {
            move(deltaMovement, false);
        }
        deltaMovement = new Vec3(deltaMovement.x * 0.91, deltaMovement.y * 0.98, deltaMovement.z * 0.91);
        if (onGround) {
            deltaMovement = new Vec3(deltaMovement.x * 0.6, deltaMovement.y, deltaMovement.z * 0.6);
        }
    }

    // ---- ticking and removal ----

    public void tick() {
        baseTick();
    }

    /**
     * Only the previous-tick copies, the tick count and the below-world check are updated here;
     * Minecraft's baseTick also handles fire, fluids, portals and freezing, so in this stub
     * ticksFrozen changes only through setTicksFrozen.
     */
    public void baseTick() {
        xo = x;
        yo = y;
        zo = z;
        yRotO = yRot;
        xRotO = xRot;
        walkDistO = walkDist;
        tickCount++;
        if (y < level.getMinBuildHeight() - 64) {
            onBelowWorld();
        }
    }

    protected void onBelowWorld() {
        discard();
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        ejectPassengers();
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill() {
        remove(RemovalReason.KILLED);
    }

    public boolean shouldBeSaved() {
        return removalReason == null || removalReason.shouldSave();
    }

    // ---- damage ----

    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        markHurt();
        return false;
    }

    protected void markHurt() {
        hurtMarked = true;
    }

    public boolean isInvulnerableTo(DamageSource source) {
        if (isRemoved()) return true;
        if (!invulnerable) return false;
        String msgId = source.getMsgId();
        if (msgId.equals("outOfWorld") || msgId.equals("genericKill")) return false;
        return !(source.getEntity() instanceof Player player && player.isCreative());
    }

    public boolean causeFallDamage(float fallDistance, float damageMultiplier, DamageSource source) {
        return false;
    }

    // ---- flags ----

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isCrouching() {
        // This stub reads the shift flag, unlike Minecraft, which checks for the crouching pose,
        // and that pose can differ from the shift key.
        return shiftKeyDown;
    }

    public boolean isSpectator() {
        return false;
    }

    public int getTicksFrozen() {
        return ticksFrozen;
    }

    public void setTicksFrozen(int ticksFrozen) {
        this.ticksFrozen = ticksFrozen;
    }

    // ---- names, tags, data ----

    public Component getName() {
        Component custom = getCustomName();
        return custom != null ? custom : getTypeName();
    }

    protected Component getTypeName() {
        return type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(Component name) {
        this.customName = name;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    public Set<String> getTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    // NeoForge: data of mods kept with the entity.
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // ---- passengers (the stand-in has no riding; the list stays empty) ----

    public void ejectPassengers() {
        passengers.clear();
    }

    // ---- sounds, drops, touch ----

    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!silent && sound != null) {
            level.playSound(null, x, y, z, sound, getSoundSource(), volume, pitch);
        }
    }

    protected void playStepSound(BlockPos pos, BlockState state) {
    }

    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level.isClientSide) return null;
        ItemEntity item = new ItemEntity(level, x, y + yOffset, z, stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    // A player's bounding box touched this entity (the player's tick calls it).
    public void playerTouch(Player player) {
    }

    @Override
    public String toString() {
        String levelName = level == null ? "~NULL~" : level.dimension().location().toString();
        return String.format(java.util.Locale.ROOT, "%s['%s'/%d, l='%s', x=%.2f, y=%.2f, z=%.2f]",
                getClass().getSimpleName(), getName().getString(), id, levelName, x, y, z);
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldSave() {
            return save;
        }
    }
}
