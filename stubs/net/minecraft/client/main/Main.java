// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.slf4j.Logger;
import top.theillusivec4.curios.common.CuriosInventory;

/**
 * The single-player client start: loads the mods for both sides, starts the integrated server with
 * one player and reads lines from standard input (see {@link Game#run}).
 * Arguments: --username NAME (default Dev), --permission LEVEL (0-4, default 4),
 * --gameDir DIR (default the working directory; the config is read from DIR/config/).
 */
public class Main {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static void main(String[] args) throws IOException {
        Game game = start(args);
        game.runAll(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        game.stop();
    }

    // The same start as main, for tests in the same process (once per process: the mods load once).
    public static Game start(String... args) {
        if (ModLoader.get() != null) {
            throw new IllegalStateException("The game already started in this process; start it once and share the Game");
        }
        String name = "Dev";
        int permission = 4;
        Path gameDir = Path.of("");
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--username" -> name = args[++i];
                case "--permission" -> permission = Integer.parseInt(args[++i]);
                case "--gameDir" -> gameDir = Path.of(args[++i]);
                default -> throw new IllegalArgumentException("Unknown argument " + args[i]
                    + " (use --username NAME, --permission LEVEL, --gameDir DIR)");
            }
        }
        if (permission < 0 || permission > 4) {
            throw new IllegalArgumentException("--permission must be 0..4");
        }

        Minecraft minecraft = Minecraft.create(name);
        ModLoader loader = ModLoader.construct(Dist.CLIENT);
        loader.loadCommon(gameDir);
        loader.loadClient();

        MinecraftServer server = new MinecraftServer();
        server.getCommands();
        ServerLevel overworld = server.overworld();
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer player = new ServerPlayer(server, overworld, profile);
        player.setPermissionLevel(permission);
        server.getPlayerList().placeNewPlayer(player);
        overworld.addNewPlayer(player);
        minecraft.joinWorld(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        LOGGER.info("{} joined the game (permission level {})", name, permission);
        return new Game(server, minecraft, profile.getId());
    }

    // A running game: the integrated server, the client and the one player.
    public static final class Game {
        private final MinecraftServer server;
        private final Minecraft minecraft;
        private final UUID playerId;

        Game(MinecraftServer server, Minecraft minecraft, UUID playerId) {
            this.server = server;
            this.minecraft = minecraft;
            this.playerId = playerId;
        }

        public MinecraftServer server() {
            return server;
        }

        public Minecraft minecraft() {
            return minecraft;
        }

        // The player as the server knows it now (a respawn makes a new one).
        public ServerPlayer player() {
            return server.getPlayerList().getPlayer(playerId);
        }

        public void runAll(BufferedReader in) throws IOException {
            String line;
            while ((line = in.readLine()) != null) {
                run(line);
            }
        }

        /**
         * One input line:
         * /command                 the player types a command
         * tick N                   N server ticks, each followed by a client tick
         * use [x y z]              use the held item (on the block at x y z)
         * eat                      use the held food until it is eaten
         * sneak [on|off]           crouch (toggles without an argument)
         * walk [on|off]            hold the forward key: the client's movement input (toggles)
         * sleep                    lie down in a bed at the player's position
         * break x y z              break a block
         * place ID x y z           place a block (where there is air)
         * find ID [R]              list the blocks of that id within R (default 16) of the player
         * see [R]                  the player's health, food and place, and every entity within R (default 32)
         * attack                   hit the nearest living entity (within 32 blocks)
         * look x y z               turn the head to face the point x y z
         * summon ID [x y z]        a creature appears (beside the player, or at x y z)
         * dim ID                   go to a dimension (minecraft:the_nether, minecraft:the_end, ...)
         * hold ID [COUNT]          put an item in the main hand
         * wear ID | wear none      put an item in the equipment slot it belongs to / take the armour off
         * craft ID                 craft an item (it goes to the inventory)
         * curio ID | curio none    equip an item in a curio slot / take every curio off
         * chat TEXT                say something in chat
         * key KEY                  press a key (v, escape, ...)
         * click LABEL              click the button with that label on the open screen
         * clickat X Y              click the open screen at gui pixel X Y (screens without buttons)
         * drop [SLOT]              throw the held stack (or the inventory slot's) on the ground (Q)
         * tooltip ID               show an item's tooltip
         * png FILE                 write the screen and HUD to a PNG
         * respawn                  respawn after death
         * relog                    log out and in again
         * Empty lines and lines starting with # are skipped.
         */
        public void run(String line) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                return;
            }
            System.out.println("> " + trimmed);
            try {
                dispatch(trimmed);
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                System.out.println("[error] " + trimmed + ": " + e.getMessage());
            } catch (RuntimeException e) {
                LOGGER.error("'{}' failed", trimmed, e);
                System.out.println("[error] " + trimmed + ": " + e);
            }
        }

        private void dispatch(String line) {
            if (line.startsWith("/")) {
                minecraft.getConnection().sendCommand(line.substring(1));
                return;
            }
            String[] w = line.split("\\s+");
            String rest = line.substring(w[0].length()).trim();
            ServerPlayer player = player();
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
                case "use" -> {
                    if (w.length >= 4) {
                        player.useItemOn(InteractionHand.MAIN_HAND, pos(w, 1));
                    } else {
                        player.useItem(InteractionHand.MAIN_HAND);
                    }
                }
                case "eat" -> {
                    player.useItem(InteractionHand.MAIN_HAND);
                    int limit = 200;
                    while (player().isUsingItem() && limit-- > 0) {
                        tick(1);
                    }
                }
                case "sneak" -> player.setShiftKeyDown(w.length > 1 ? w[1].equalsIgnoreCase("on") : !player.isShiftKeyDown());
                case "walk" -> minecraft.player.input.up = w.length > 1 ? w[1].equalsIgnoreCase("on") : !minecraft.player.input.up;
                case "sleep" -> player.sleepInBed(player.blockPosition());
                case "break" -> player.breakBlock(pos(w, 1));
                case "place" -> {
                    ResourceLocation id = ResourceLocation.parse(w[1]);
                    if (!BuiltInRegistries.BLOCK.containsKey(id)) {
                        throw new IllegalArgumentException("Unknown block " + id);
                    }
                    if (!player.placeBlock(pos(w, 2), BuiltInRegistries.BLOCK.get(id).defaultBlockState())) {
                        System.out.println("[error] cannot place " + id + " at " + rest.substring(w[1].length()).trim());
                    }
                }
                case "find" -> find(player, ResourceLocation.parse(w[1]), w.length > 2 ? Integer.parseInt(w[2]) : 16);
                case "see" -> see(player, w.length > 1 ? Double.parseDouble(w[1]) : 32.0);
                case "look" -> {
                    Vec3 d = new Vec3(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3])).subtract(player.getEyePosition());
                    player.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
                    player.setXRot((float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z))));
                    player.setYHeadRot(player.getYRot());
                }
                case "attack" -> {
                    LivingEntity target = nearest(player);
                    if (target == null) {
                        System.out.println("[error] nothing to attack");
                    } else {
                        player.attack(target);
                    }
                }
                case "summon" -> {
                    EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(w[1]));
                    Entity entity = type == null ? null : type.create(player.level());
                    if (entity == null) {
                        throw new IllegalArgumentException("Unknown entity " + w[1]);
                    }
                    Vec3 at = w.length >= 5 ? Vec3.atBottomCenterOf(pos(w, 2)) : player.position().add(2.0, 0.0, 0.0);
                    entity.moveTo(at.x, at.y, at.z, 0.0F, 0.0F);
                    player.level().addFreshEntity(entity);
                }
                case "dim" -> {
                    ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(w[1]));
                    ServerLevel level = server.getLevel(key);
                    if (level == null) {
                        System.out.println("[error] no dimension " + w[1]);
                        return;
                    }
                    BlockPos at = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, player.blockPosition());
                    player.teleportTo(level, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, player.getYRot(), player.getXRot());
                }
                case "hold" -> {
                    ItemStack stack = stack(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 1);
                    player.setItemInHand(InteractionHand.MAIN_HAND, stack);
                }
                case "wear" -> {
                    if (w[1].equalsIgnoreCase("none")) {
                        for (EquipmentSlot slot : EquipmentSlot.values()) {
                            if (slot.isArmor()) player.setItemSlot(slot, ItemStack.EMPTY);
                        }
                        return;
                    }
                    ItemStack stack = stack(w[1], 1);
                    player.setItemSlot(player.getEquipmentSlotForItem(stack), stack);
                }
                case "craft" -> player.craft(stack(w[1], 1));
                case "curio" -> curio(player, w[1]);
                case "chat" -> minecraft.getConnection().sendChat(rest);
                case "key" -> {
                    if (!minecraft.pressKey(rest)) {
                        System.out.println("[error] nothing bound to key " + rest);
                    }
                }
                case "click" -> {
                    if (!minecraft.clickButton(rest)) {
                        System.out.println("[error] no button \"" + rest + "\" on the screen");
                    }
                }
                case "clickat" -> {
                    if (!minecraft.clickAt(Double.parseDouble(w[1]), Double.parseDouble(w[2]))) {
                        System.out.println("[error] the click at " + w[1] + " " + w[2] + " did nothing");
                    }
                }
                case "drop" -> {
                    int slot = w.length > 1 ? Integer.parseInt(w[1]) : player.getInventory().selected;
                    ItemStack thrown = player.getInventory().getItem(slot);
                    player.getInventory().setItem(slot, ItemStack.EMPTY);
                    player.drop(thrown, true);
                }
                case "tooltip" -> minecraft.tooltip(stack(w[1], 1));
                case "png" -> {
                    try {
                        minecraft.writeScreenshot(Path.of(rest));
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
                case "respawn" -> server.getPlayerList().respawn(player);
                case "relog" -> {
                    NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
                    server.getPlayerList().remove(player);
                    minecraft.leaveWorld();
                    server.getPlayerList().placeNewPlayer(player);
                    minecraft.joinWorld(player);
                    NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
                }
                default -> System.out.println("[error] unknown verb " + w[0]);
            }
        }

        // N server ticks, each followed by a client tick.
        public void tick(int n) {
            for (int i = 0; i < n; i++) {
                server.tickServer();
                minecraft.tick();
            }
        }

        public void stop() {
            ServerPlayer player = player();
            if (player != null) {
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
                server.getPlayerList().remove(player);
            }
            server.stopServer();
        }

        private static BlockPos pos(String[] w, int from) {
            return new BlockPos(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
        }

        private static ItemStack stack(String id, int count) {
            ResourceLocation rl = ResourceLocation.parse(id);
            if (!BuiltInRegistries.ITEM.containsKey(rl)) {
                throw new IllegalArgumentException("Unknown item " + rl);
            }
            Item item = BuiltInRegistries.ITEM.get(rl);
            return new ItemStack(item, count);
        }

        private static void find(ServerPlayer player, ResourceLocation id, int r) {
            BlockPos at = player.blockPosition();
            int found = 0;
            for (int x = -r; x <= r; x++) {
                for (int y = -r; y <= r; y++) {
                    for (int z = -r; z <= r; z++) {
                        BlockPos pos = at.offset(x, y, z);
                        BlockState state = player.level().getBlockState(pos);
                        if (id.equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()))) {
                            System.out.println("[block] " + state + " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
                            found++;
                        }
                    }
                }
            }
            System.out.println("[block] " + found + " x " + id + " within " + r + " of the player");
        }

        private static void see(ServerPlayer player, double r) {
            System.out.println(String.format(Locale.ROOT, "[see] %s health %.1f/%.1f food %d at %.1f %.1f %.1f in %s",
                player.getName().getString(), player.getHealth(), player.getMaxHealth(), player.getFoodData().getFoodLevel(),
                player.getX(), player.getY(), player.getZ(), player.level().dimension().location()));
            for (Entity e : player.level().getEntitiesOfClass(Entity.class, player.getBoundingBox().inflate(r), e -> e != player)) {
                String health = e instanceof LivingEntity l ? String.format(Locale.ROOT, " health %.1f/%.1f", l.getHealth(), l.getMaxHealth()) : "";
                System.out.println(String.format(Locale.ROOT, "[see] %s at %.1f %.1f %.1f, %.1f blocks away%s",
                    BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()), e.getX(), e.getY(), e.getZ(), e.distanceTo(player), health));
            }
        }

        private static LivingEntity nearest(ServerPlayer player) {
            List<LivingEntity> around = player.level().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(32.0), e -> e != player && e.isAlive());
            return around.stream().min(Comparator.comparingDouble(e -> e.distanceToSqr(player))).orElse(null);
        }

        private static void curio(ServerPlayer player, String id) {
            CuriosInventory inv = CuriosInventory.of(player);
            if (id.equalsIgnoreCase("none")) {
                for (ItemStack off : inv.unequipAll()) {
                    System.out.println("[curios] " + off.getHoverName().getString() + " taken off");
                }
                return;
            }
            ItemStack stack = stack(id, 1);
            String slot = inv.equip(stack);
            if (slot == null) {
                System.out.println("[curios] " + stack.getHoverName().getString() + " fits no curio slot of "
                    + player.getName().getString() + " (slots: " + inv.slotIds() + ")");
            } else {
                System.out.println("[curios] " + stack.getHoverName().getString() + " equipped in the " + slot + " slot");
            }
        }
    }
}
