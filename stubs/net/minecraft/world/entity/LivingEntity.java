// Stand-in for Minecraft 1.21.1 LivingEntity: only what the calsavan mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;

// Health, attributes, effects, equipment and death. Attributes come from the supplier registered
// for the entity's type (DefaultAttributes, filled by EntityAttributeCreationEvent).
public abstract class LivingEntity extends Entity {
    private static final Set<String> FIRE_DAMAGE = Set.of("inFire", "onFire", "lava", "hotFloor", "fireball", "unattributedFireball");

    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public int hurtTime;
    public int deathTime;
    public int invulnerableTime;
    protected float lastHurt;
    protected boolean dead;

    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private float health;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    protected Player lastHurtByPlayer;
    protected int lastHurtByPlayerTime;
    private BlockPos sleepingPos;
    protected Collection<ItemEntity> capturedDrops;
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        for (Map.Entry<Attribute, Double> e : supplier.baseValues().entrySet()) {
            attributes.put(e.getKey(), new AttributeInstance(e.getKey(), this::onAttributeUpdated));
        }
        for (Map.Entry<Attribute, Double> e : supplier.baseValues().entrySet()) {
            attributes.get(e.getKey()).setBaseValue(e.getValue());
        }
        this.health = getMaxHealth();
        this.yHeadRot = getYRot();
        this.yBodyRot = getYRot();
    }

    /**
     * Only four attributes here; the game's builder also adds armour, toughness, safe fall
     * distance, fall damage multiplier and more.
     */
    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.JUMP_STRENGTH);
    }

    /**
     * Empty in this stub: health is a plain field, while the game keeps it in synched entity data.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    /**
     * Saves only Health, unlike the game, which also writes effects, attributes and hurt and death
     * timers.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) setHealth(tag.getFloat("Health"));
    }

    // ---- attributes ----

    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    public double getAttributeValue(Attribute attribute) {
        AttributeInstance instance = attributes.get(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return instance.getValue();
    }

    protected void onAttributeUpdated(AttributeInstance instance) {
        if (instance.getAttribute() == Attributes.MAX_HEALTH && health > getMaxHealth()) {
            setHealth(getMaxHealth());
        }
    }

    // ---- health ----

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(getMaxHealth(), health));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    /**
     * Posts no LivingHealEvent, unlike NeoForge.
     */
    public void heal(float amount) {
        if (health > 0.0F) setHealth(health + amount);
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    // ---- damage and death ----

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        if (level().isClientSide || isDeadOrDying()) return false;
        // Fire resistance is checked by message id against a fixed set, not by the game's is_fire
        // damage type tag.
        if (FIRE_DAMAGE.contains(source.getMsgId()) && hasEffect(MobEffects.FIRE_RESISTANCE)) return false;

        if (isSleeping()) stopSleeping();

        boolean fullHit = true;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
            fullHit = false;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(source, amount);
            hurtTime = 10;
        }

        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living) {
            setLastHurtByMob(living);
        }
        if (attacker instanceof Player player) {
            lastHurtByPlayer = player;
            lastHurtByPlayerTime = 100;
        }
        if (fullHit) markHurt();

        // No totem of undying check and no knockback here, unlike the game.
        if (isDeadOrDying()) {
            SoundEvent deathSound = getDeathSound();
            if (deathSound != null && !isSilent()) playSound(deathSound, getSoundVolume(), getVoicePitch());
            die(source);
        } else if (fullHit) {
            SoundEvent hurtSound = getHurtSound(source);
            if (hurtSound != null && !isSilent()) playSound(hurtSound, getSoundVolume(), getVoicePitch());
        }
        return true;
    }

    /**
     * No absorption hearts are spent and no armour is worn down here, unlike the game.
     */
    protected void actuallyHurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return;
        amount = getDamageAfterArmorAbsorb(source, amount);
        amount = getDamageAfterMagicAbsorb(source, amount);
        LivingDamageEvent.Pre pre = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, source, amount));
        float damage = Math.max(0.0F, pre.getNewDamage());
        if (damage > 0.0F) {
            setHealth(getHealth() - damage);
        }
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, amount, damage));
    }

    // The damage types of the game's bypasses_armor tag (by message id).
    private static final Set<String> BYPASSES_ARMOR = Set.of("onFire", "inWall", "drown", "generic", "wither",
        "starve", "fall", "freeze", "magic", "indirectMagic", "outOfWorld", "genericKill", "sonic_boom");
    // The game's bypasses_resistance tag.
    private static final Set<String> BYPASSES_RESISTANCE = Set.of("outOfWorld", "genericKill");

    // Worn armour takes its share off, by its defense and toughness, as the game's combat rules.
    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        // Armour and toughness are summed from ArmorItem stacks rather than read from the armour
        // attributes, and enchantments don't change the result.
        if (BYPASSES_ARMOR.contains(source.getMsgId())) return amount;
        float armor = 0.0F;
        float toughness = 0.0F;
        for (ItemStack stack : getArmorSlots()) {
            if (stack.getItem() instanceof ArmorItem piece) {
                armor += piece.getDefense();
                toughness += piece.getMaterial().value().toughness();
            }
        }
        float effective = Math.max(armor * 0.2F, Math.min(armor - amount / (2.0F + toughness / 4.0F), 20.0F));
        return amount * (1.0F - effective / 25.0F);
    }

    // Resistance takes 20% per level off, except damage from out of the world and from /kill.
    protected float getDamageAfterMagicAbsorb(DamageSource source, float amount) {
        // Protection enchantments are not applied here, unlike the game.
        MobEffectInstance resistance = getEffect(MobEffects.DAMAGE_RESISTANCE);
        if (resistance != null && !BYPASSES_RESISTANCE.contains(source.getMsgId())) {
            int factor = 25 - (resistance.getAmplifier() + 1) * 5;
            amount = Math.max(amount * factor / 25.0F, 0.0F);
        }
        return amount;
    }

    @Override
    public void kill() {
        hurt(damageSources().genericKill(), Float.MAX_VALUE);
    }

    @Override
    protected void onBelowWorld() {
        hurt(damageSources().fellOutOfWorld(), 4.0F);
    }

    /**
     * Awards no kill score, sets no dying pose and plants no wither rose, unlike the game.
     */
    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        dead = true;
        if (level() instanceof ServerLevel) {
            dropAllDeathLoot(source);
        }
    }

    protected void dropAllDeathLoot(DamageSource source) {
        boolean recentlyHit = lastHurtByPlayerTime > 0;
        capturedDrops = new ArrayList<>();
        // No loot table is rolled and the doMobLoot rule is not checked, unlike the game.
        if (shouldDropLoot()) {
            dropCustomDeathLoot(source, recentlyHit);
        }
        dropEquipment();
        Collection<ItemEntity> drops = capturedDrops;
        capturedDrops = null;
        LivingDropsEvent event = NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, recentlyHit));
        if (!event.isCanceled()) {
            for (ItemEntity item : drops) {
                level().addFreshEntity(item);
            }
        }
        dropExperience(source.getEntity());
    }

    protected boolean shouldDropLoot() {
        return true;
    }

    // Items a dead entity drops besides its loot (a mob's equipment, a player's inventory).
    protected void dropCustomDeathLoot(DamageSource source, boolean recentlyHit) {
    }

    protected void dropEquipment() {
    }

    @Override
    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (capturedDrops == null) return super.spawnAtLocation(stack, yOffset);
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        capturedDrops.add(item);
        return item;
    }

    protected void dropExperience(Entity attacker) {
        if (!(level() instanceof ServerLevel serverLevel)) return;
        // The doMobLoot rule is not checked here, unlike the game.
        if (!(isAlwaysExperienceDropper() || (lastHurtByPlayerTime > 0 && shouldDropExperience()))) return;
        LivingExperienceDropEvent event = NeoForge.EVENT_BUS.post(
                new LivingExperienceDropEvent(this, lastHurtByPlayer, getExperienceReward()));
        if (event.isCanceled()) return;
        int amount = event.getDroppedExperience();
        if (amount > 0) ExperienceOrb.award(serverLevel, position(), amount);
    }

    public int getExperienceReward() {
        return getBaseExperienceReward();
    }

    protected int getBaseExperienceReward() {
        return 0;
    }

    protected boolean isAlwaysExperienceDropper() {
        return false;
    }

    protected boolean shouldDropExperience() {
        return true;
    }

    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public void setLastHurtByMob(LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = tickCount;
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float damageMultiplier, DamageSource source) {
        LivingFallEvent event = NeoForge.EVENT_BUS.post(new LivingFallEvent(this, fallDistance, damageMultiplier));
        if (event.isCanceled()) return false;
        float distance = event.getDistance();
        MobEffectInstance jump = getEffect(MobEffects.JUMP);
        // The safe distance is fixed at 3 plus the jump boost level; the game reads the safe fall
        // distance and fall damage multiplier attributes instead.
        float safe = 3.0F + (jump == null ? 0.0F : jump.getAmplifier() + 1);
        int damage = (int) Math.ceil((distance - safe) * event.getDamageMultiplier());
        if (damage <= 0) return false;
        hurt(source, damage);
        return true;
    }

    protected SoundEvent getHurtSound(DamageSource source) {
        return null;
    }

    protected SoundEvent getDeathSound() {
        return null;
    }

    protected float getSoundVolume() {
        return 1.0F;
    }

    public float getVoicePitch() {
        // Ignores babies, whose voices the game pitches higher.
        return (random.nextFloat() - random.nextFloat()) * 0.2F + 1.0F;
    }

    // ---- effects ----

    public boolean addEffect(MobEffectInstance instance) {
        return addEffect(instance, null);
    }

    public boolean addEffect(MobEffectInstance instance, Entity source) {
        // canBeAffected allows every effect in this stub, and no MobEffectEvent is posted, unlike
        // the game and NeoForge.
        if (!canBeAffected(instance)) return false;
        MobEffectInstance existing = activeEffects.get(instance.getEffect());
        if (existing == null) {
            activeEffects.put(instance.getEffect(), instance);
            onEffectAdded(instance, source);
            return true;
        }
        if (existing.update(instance)) {
            onEffectUpdated(existing, source);
            return true;
        }
        return false;
    }

    public boolean canBeAffected(MobEffectInstance instance) {
        return true;
    }

    public boolean hasEffect(MobEffect effect) {
        return activeEffects.containsKey(effect);
    }

    public MobEffectInstance getEffect(MobEffect effect) {
        return activeEffects.get(effect);
    }

    public boolean removeEffect(MobEffect effect) {
        MobEffectInstance removed = activeEffects.remove(effect);
        if (removed == null) return false;
        onEffectRemoved(removed);
        return true;
    }

    public boolean removeAllEffects() {
        if (activeEffects.isEmpty()) return false;
        List<MobEffectInstance> removed = new ArrayList<>(activeEffects.values());
        activeEffects.clear();
        for (MobEffectInstance instance : removed) onEffectRemoved(instance);
        return true;
    }

    /**
     * Prints a line for players instead of applying the effect's attribute modifiers as the game
     * does, so effects such as speed change no attribute here.
     */
    protected void onEffectAdded(MobEffectInstance instance, Entity source) {
        if (this instanceof Player) {
            System.out.println("[effect] " + getName().getString() + " +" + instance.getEffect().getId()
                    + " level " + (instance.getAmplifier() + 1) + " for " + instance.getDuration() + " ticks");
        }
    }

    protected void onEffectUpdated(MobEffectInstance instance, Entity source) {
    }

    /**
     * Removes no attribute modifiers, unlike the game.
     */
    protected void onEffectRemoved(MobEffectInstance instance) {
        if (this instanceof Player) {
            System.out.println("[effect] " + getName().getString() + " -" + instance.getEffect().getId());
        }
    }

    protected void tickEffects() {
        if (activeEffects.isEmpty()) return;
        for (MobEffectInstance instance : new ArrayList<>(activeEffects.values())) {
            if (activeEffects.get(instance.getEffect()) != instance) continue;
            if (!instance.tick(this)) {
                activeEffects.remove(instance.getEffect());
                onEffectRemoved(instance);
            }
        }
    }

    // ---- equipment (kept here for mobs and armour stands; a player keeps it in its inventory) ----

    private final ItemStack[] handItems = {ItemStack.EMPTY, ItemStack.EMPTY};
    private final ItemStack[] armorItems = {ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY};

    public Iterable<ItemStack> getArmorSlots() {
        return Arrays.asList(armorItems);
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot.isArmor() ? armorItems[slot.getIndex()] : handItems[slot.getIndex()];
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot.isArmor()) {
            armorItems[slot.getIndex()] = stack;
        } else {
            handItems[slot.getIndex()] = stack;
        }
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        // Other wearables such as elytra, shields or heads go to the main hand here; the game
        // sends them to their own slot.
        return stack.getItem() instanceof ArmorItem armor ? armor.getEquipmentSlot() : EquipmentSlot.MAINHAND;
    }

    // ---- using an item over time (eating) ----

    // Starts using the stack in hand for as long as it takes (food: its eating time).
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        FoodProperties food = stack.getItem().getFoodProperties();
        int duration = food == null ? 0 : Math.round(food.eatSeconds() * 20.0F);
        if (duration <= 0) return;
        useItem = stack;
        useItemRemaining = duration;
        usedHand = hand;
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    protected void updatingUsingItem() {
        if (!isUsingItem()) return;
        if (getItemInHand(usedHand) != useItem) {
            stopUsingItem();
        } else if (--useItemRemaining <= 0) {
            completeUsingItem();
        }
    }

    // The use ran to its end: Item.finishUsingItem, then LivingEntityUseItemEvent.Finish.
    protected void completeUsingItem() {
        ItemStack stack = useItem;
        ItemStack used = stack.copy();
        int duration = useItemRemaining;
        ItemStack result = stack.getItem().finishUsingItem(stack, level(), this);
        LivingEntityUseItemEvent.Finish event = NeoForge.EVENT_BUS.post(
                new LivingEntityUseItemEvent.Finish(this, used, duration, result));
        stopUsingItem();
        setItemInHand(usedHand, event.getResultStack());
    }

    // Fires LivingEquipmentChangeEvent for each slot whose stack changed since the last tick.
    protected void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack current = getItemBySlot(slot);
            ItemStack last = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            if (last.getCount() != current.getCount() || !ItemStack.isSameItemSameComponents(last, current)) {
                lastEquipment.put(slot, current.copy());
                NeoForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, slot, last, current));
            }
        }
    }

    // ---- sight, rotation, sleep ----

    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = new Vec3(getX(), getEyeY(), getZ());
        Vec3 to = new Vec3(other.getX(), other.getEyeY(), other.getZ());
        if (to.distanceTo(from) > 128.0) return false;
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .getType() == HitResult.Type.MISS;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    public Optional<BlockPos> getSleepingPos() {
        return Optional.ofNullable(sleepingPos);
    }

    public void setSleepingPos(BlockPos pos) {
        this.sleepingPos = pos;
    }

    public void clearSleepingPos() {
        this.sleepingPos = null;
    }

    public boolean isSleeping() {
        return sleepingPos != null;
    }

    /**
     * Sets no sleeping pose and does not mark the bed occupied, unlike the game.
     */
    public void startSleeping(BlockPos pos) {
        setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
        setSleepingPos(pos);
        setDeltaMovement(Vec3.ZERO);
    }

    public void stopSleeping() {
        clearSleepingPos();
    }

    // ---- ticking ----

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide) {
            detectEquipmentUpdates();
            updatingUsingItem();
        }
        double beforeX = getX();
        double beforeZ = getZ();
        aiStep();
        double dx = getX() - beforeX;
        double dz = getZ() - beforeZ;
        walkAnimation.update(Math.min((float) Math.sqrt(dx * dx + dz * dz) * 4.0F, 1.0F), 0.4F);
    }

    /**
     * No drowning, suffocation or freezing is ticked here, unlike the game.
     */
    @Override
    public void baseTick() {
        super.baseTick();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        if (hurtTime > 0) hurtTime--;
        if (invulnerableTime > 0) invulnerableTime--;
        if (lastHurtByPlayerTime > 0) {
            lastHurtByPlayerTime--;
        } else {
            lastHurtByPlayer = null;
        }
        if (lastHurtByMob != null && (!lastHurtByMob.isAlive() || tickCount - lastHurtByMobTimestamp > 100)) {
            lastHurtByMob = null;
        }
        if (isDeadOrDying() && !isRemoved()) {
            tickDeath();
        }
        if (!level().isClientSide && isAlive()) {
            tickEffects();
        }
    }

    // A dead entity lies 20 ticks, then it is removed.
    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !level().isClientSide && !isRemoved()) {
            remove(RemovalReason.KILLED);
        }
    }

    protected boolean isImmobile() {
        return isDeadOrDying();
    }

    public boolean isEffectiveAi() {
        return !level().isClientSide;
    }

    // Server AI, then movement. Players are moved by their client (here: the start's verbs),
    // not by the server's physics.
    public void aiStep() {
        if (isImmobile()) return;
        if (isEffectiveAi()) {
            serverAiStep();
            if (!(this instanceof Player)) travel();
        }
    }

    protected void serverAiStep() {
    }

    /**
     * Only gravity and movement; the game also handles fluids and block friction here.
     */
    protected void travel() {
        applyGravityAndMove();
    }
}
