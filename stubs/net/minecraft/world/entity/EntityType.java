// Stand-in for Minecraft 1.21.1 EntityType: only what the calsavan mod calls.
package net.minecraft.world.entity;

import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.registries.RegistryManager;

public class EntityType<T extends Entity> {
    /**
     * Only the player sets an eye height; the rest get 0.85 × height from build (a zombie gets
     * 1.6575), whereas Minecraft sets its own eye height for zombies, skeletons, endermen and
     * others.
     */
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", Builder.<ArmorStand>of(ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F));
    public static final EntityType<Arrow> ARROW = register("arrow", Builder.<Arrow>of(Arrow::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<Chicken> CHICKEN = register("chicken", Builder.of(Chicken::new, MobCategory.CREATURE).sized(0.4F, 0.7F));
    public static final EntityType<Cow> COW = register("cow", Builder.of(Cow::new, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<EnderDragon> ENDER_DRAGON = register("ender_dragon", Builder.of(EnderDragon::new, MobCategory.MONSTER).sized(16.0F, 8.0F));
    public static final EntityType<EnderMan> ENDERMAN = register("enderman", Builder.of(EnderMan::new, MobCategory.MONSTER).sized(0.6F, 2.9F));
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", Builder.<ExperienceOrb>of(ExperienceOrb::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<Hoglin> HOGLIN = register("hoglin", Builder.of(Hoglin::new, MobCategory.MONSTER).sized(1.3965F, 1.4F));
    public static final EntityType<Horse> HORSE = register("horse", Builder.of(Horse::new, MobCategory.CREATURE).sized(1.3964844F, 1.6F));
    public static final EntityType<Husk> HUSK = register("husk", Builder.of(Husk::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<ItemEntity> ITEM = register("item", Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<LargeFireball> LARGE_FIREBALL = register("fireball", Builder.<LargeFireball>of(LargeFireball::new, MobCategory.MISC).sized(1.0F, 1.0F));
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt", Builder.of(LightningBolt::new, MobCategory.MISC).sized(0.0F, 0.0F));
    public static final EntityType<Pig> PIG = register("pig", Builder.of(Pig::new, MobCategory.CREATURE).sized(0.9F, 0.9F));
    public static final EntityType<Piglin> PIGLIN = register("piglin", Builder.of(Piglin::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<Pillager> PILLAGER = register("pillager", Builder.of(Pillager::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<Sheep> SHEEP = register("sheep", Builder.of(Sheep::new, MobCategory.CREATURE).sized(0.9F, 1.3F));
    public static final EntityType<Skeleton> SKELETON = register("skeleton", Builder.of(Skeleton::new, MobCategory.MONSTER).sized(0.6F, 1.99F));
    public static final EntityType<SmallFireball> SMALL_FIREBALL = register("small_fireball", Builder.<SmallFireball>of(SmallFireball::new, MobCategory.MISC).sized(0.3125F, 0.3125F));
    public static final EntityType<Villager> VILLAGER = register("villager", Builder.<Villager>of(Villager::new, MobCategory.MISC).sized(0.6F, 1.95F));
    public static final EntityType<Witch> WITCH = register("witch", Builder.of(Witch::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<WitherBoss> WITHER = register("wither", Builder.of(WitherBoss::new, MobCategory.MONSTER).sized(0.9F, 3.5F));
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    // Players are not made by their type; the server creates them.
    public static final EntityType<Player> PLAYER = register("player", Builder.<Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F).eyeHeight(1.62F));

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;
    private final float eyeHeight;

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, float eyeHeight) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        EntityType<T> type = builder.build(name);
        RegistryManager.get(Registries.ENTITY_TYPE).register(ResourceLocation.withDefaultNamespace(name), type);
        return type;
    }

    // The registry id: minecraft:<name> for vanilla types, <modid>:<name> once a DeferredRegister registered it.
    public ResourceLocation getId() {
        return BuiltInRegistries.ENTITY_TYPE.getKey(this);
    }

    public Holder.Reference<EntityType<?>> builtInRegistryHolder() {
        ResourceLocation id = getId();
        // Minecraft's type carries its holder from construction; this stub looks it up by id and
        // throws if unregistered.
        if (id == null) throw new IllegalStateException("Entity type not registered");
        return BuiltInRegistries.ENTITY_TYPE.getHolderOrThrow(ResourceKey.create(Registries.ENTITY_TYPE, id));
    }

    public T create(Level level) {
        // No feature-flag check is made; Minecraft returns null here for a type the level has not
        // enabled.
        return factory.create(this, level);
    }

    // Creates the entity at pos (block centre, random yaw) as a spawn of the given kind;
    // a mob's spawn is finalized through FinalizeSpawnEvent, and a cancelled spawn gives null.
    public T create(ServerLevel level, Consumer<T> spawnConsumer, BlockPos pos, MobSpawnType spawnType,
                    boolean shouldOffsetY, boolean shouldOffsetYMore) {
        T entity = create(level);
        if (entity == null) return null;
        double y = pos.getY();
        // A flat +1 for any non-air block, with shouldOffsetYMore ignored; Minecraft derives the
        // offset from the collision shapes around pos.
        if (shouldOffsetY && !level.getBlockState(pos).isAir()) {
            y += 1.0;
        }
        entity.moveTo(pos.getX() + 0.5, y, pos.getZ() + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
        if (entity instanceof Mob mob) {
            mob.yHeadRot = mob.getYRot();
            mob.yBodyRot = mob.getYRot();
            // The event carries only the mob, and the mob's finalizeSpawn is not called;
            // NeoForge's event also carries level, difficulty and spawn type, and finalizeSpawn
            // runs unless the event is cancelled.
            FinalizeSpawnEvent event = NeoForge.EVENT_BUS.post(
                    new FinalizeSpawnEvent(mob));
            if (event.isSpawnCancelled()) {
                return null;
            }
        }
        if (spawnConsumer != null) spawnConsumer.accept(entity);
        return entity;
    }

    public MobCategory getCategory() {
        return category;
    }

    public String getDescriptionId() {
        ResourceLocation id = getId();
        return "entity." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    public String toShortString() {
        ResourceLocation id = getId();
        // Minecraft returns the path alone for every namespace; this stub keeps the namespace for
        // non-vanilla types.
        return id.getNamespace().equals("minecraft") ? id.getPath() : id.toString();
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getEyeHeight() {
        return eyeHeight;
    }

    @Override
    public String toString() {
        ResourceLocation id = getId();
        return id == null ? "unregistered entity type" : id.toString();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;
        private float eyeHeight = -1.0F;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>((type, level) -> null, category);
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.eyeHeight = eyeHeight;
            return this;
        }

        /**
         * The range is dropped; Minecraft stores it as the type's client tracking range.
         */
        public Builder<T> clientTrackingRange(int range) {
            return this;
        }

        public EntityType<T> build(String name) {
            float eyes = eyeHeight >= 0 ? eyeHeight : height * 0.85F;
            return new EntityType<>(factory, category, width, height, eyes);
        }
    }
}
