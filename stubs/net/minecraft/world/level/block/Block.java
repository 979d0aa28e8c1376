// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = 3;

    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private final BlockState defaultState;
    private ResourceLocation id;

    public Block(Properties properties) {
        super(properties);
        this.defaultState = stateFor(new LinkedHashMap<>(properties.stateProperties));
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    public MutableComponent getName() {
        return Component.translatable(getDescriptionId());
    }

    public String getDescriptionId() {
        return "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public Holder.Reference<Block> builtInRegistryHolder() {
        return BuiltInRegistries.BLOCK.getHolderOrThrow(ResourceKey.create(Registries.BLOCK, id));
    }

    /** The item of the same id, or air when the block has no item. */
    @Override
    public Item asItem() {
        // Finds the item by the block's id; Minecraft gives the item that places the block, such
        // as the torch for a wall torch.
        Item item = BuiltInRegistries.ITEM.get(id);
        return item != null ? item : Items.AIR;
    }

    /**
     * Drops what the block leaves behind as an item entity: the block's own item (the stand-in has
     * no block loot tables, so the tool changes nothing).
     */
    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity,
                                     Entity breaker, ItemStack tool) {
        ItemStack stack = new ItemStack(state.getBlock().asItem());
        if (!stack.isEmpty()) {
            // Drops at the exact centre on any level; Minecraft drops only on a server level,
            // slightly scattered.
            level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
        }
    }

    /** This block's default state, with the values the given state has for properties this block has too. */
    public BlockState withPropertiesOf(BlockState state) {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>(properties.stateProperties);
        values.replaceAll((property, value) -> state.hasProperty(property) ? state.getValue(property) : value);
        return stateFor(values);
    }

    /** Host side: a player uses the block with an empty hand; true when the block reacted. */
    public boolean useWithoutItem(BlockState state, Level level, BlockPos pos, Player player) {
        return false;
    }

    /** Host side: a tick the block scheduled with ServerLevel.scheduleTick has come. */
    public void tick(BlockState state, ServerLevel level, BlockPos pos) {
    }

    /** Host side: the block's settings. */
    public Properties properties() {
        return properties;
    }

    /** Host side: the one state of this block with these property values. */
    public BlockState stateFor(Map<Property<?>, Comparable<?>> values) {
        BlockState s = states.get(values);
        if (s == null) {
            Map<Property<?>, Comparable<?>> copy = java.util.Collections.unmodifiableMap(new LinkedHashMap<>(values));
            s = new BlockState(this, copy);
            states.put(copy, s);
        }
        return s;
    }

    /** Host side: set once by Blocks when the block is registered under this id. */
    public Block setId(ResourceLocation id) {
        this.id = id;
        return this;
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
