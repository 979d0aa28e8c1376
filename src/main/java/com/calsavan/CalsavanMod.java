/*
 * Bootstraps the mod. The constructor hooks the content registers and setup listeners onto the mod
 * bus, puts gameplay handlers on the game bus, and registers the common config. Items and the
 * creative tab are static deferred holders, filled in when the registries fire. The payload
 * registration routes packets sent to the client into client screens and effects. It routes
 * packets sent to the server into the story, choice and memory code. Login pushes blood moon,
 * willpower and stage state to the joining client, and logout drops that player's choice data.
 */
package com.calsavan;

import com.calsavan.client.BloodMoonSkyHandler;
import com.calsavan.client.HorrorClientEffects;
import com.calsavan.horror.BloodMoonManager;
import com.calsavan.horror.BloodMoonRewards;
import com.calsavan.horror.DeathPreventionHandler;
import com.calsavan.horror.FoodWillpowerHandler;
import com.calsavan.horror.GoldToolHandler;
import com.calsavan.horror.GoldenArmorHandler;
import com.calsavan.horror.GoldenFoodHandler;
import com.calsavan.horror.HorrorEventManager;
import com.calsavan.horror.PhotographItem;
import com.calsavan.horror.QuietMomentsHandler;
import com.calsavan.horror.SleepHandler;
import com.calsavan.horror.StageHorrorEvents;
import com.calsavan.horror.StarterKitHandler;
import com.calsavan.horror.VoidWhisperHandler;
import com.calsavan.horror.WillpowerManager;
import com.calsavan.network.BloodMoonPayload;
import com.calsavan.network.ConfirmResetPayload;
import com.calsavan.network.FinalChoiceResponsePayload;
import com.calsavan.network.ScreenFlashPayload;
import com.calsavan.network.StageEffectPayload;
import com.calsavan.network.StageSyncPayload;
import com.calsavan.network.WillpowerSyncPayload;
import com.calsavan.story.ChoiceEventTriggers;
import com.calsavan.story.CrystalOfResolveItem;
import com.calsavan.story.EnderDragonStoryHandler;
import com.calsavan.story.FinalChoiceHandler;
import com.calsavan.story.MemoryDimension;
import com.calsavan.story.MoralChoiceId;
import com.calsavan.story.PlayerChoiceData;
import com.calsavan.story.ResolvedEffectsHandler;
import com.calsavan.story.StoryJournalHandler;
import com.calsavan.story.StoryProgressManager;
import com.calsavan.story.StoryStage;
import com.mojang.logging.LogUtils;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

/**
 * The loader builds this class through the two-argument constructor, supplying the mod's own event
 * bus and container; the value here must match the mod id declared in the mod metadata.
 */
@Mod(CalsavanMod.MODID)
public class CalsavanMod {
    /**
     * Used as the namespace for the item, block and creative tab registers below, so every
     * registered name here becomes "calsavan:<name>".
     */
    public static final String MODID = "calsavan";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * All deferred registers must be attached to the mod bus here, during construction, because
     * their entries are only added when the registry events later fire on that bus.
     */
    public CalsavanMod(IEventBus modEventBus, ModContainer modContainer) {
        modEventBus.addListener(this::commonSetup);

        ModArmorMaterials.ARMOR_MATERIALS.register(modEventBus);
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        CREATIVE_MODE_TABS.register(modEventBus);
        ModEntityTypes.ENTITY_TYPES.register(modEventBus);
        ModSounds.SOUND_EVENTS.register(modEventBus);

        // Registering an instance subscribes only its non-static methods marked with
        // SubscribeEvent; in this class that is just onServerStarting.
        NeoForge.EVENT_BUS.register(this);
        NeoForge.EVENT_BUS.register(new HorrorEventManager());
        NeoForge.EVENT_BUS.register(new GoldenFoodHandler());
        NeoForge.EVENT_BUS.register(new GoldenArmorHandler());
        NeoForge.EVENT_BUS.register(new GoldToolHandler());
        NeoForge.EVENT_BUS.register(new FoodWillpowerHandler());
        NeoForge.EVENT_BUS.register(new DeathPreventionHandler());
        NeoForge.EVENT_BUS.register(new SleepHandler());
        NeoForge.EVENT_BUS.register(new StarterKitHandler());
        NeoForge.EVENT_BUS.register(new StoryJournalHandler());
        NeoForge.EVENT_BUS.register(new EnderDragonStoryHandler());
        NeoForge.EVENT_BUS.register(new ResolvedEffectsHandler());
        NeoForge.EVENT_BUS.register(new BloodMoonRewards());
        NeoForge.EVENT_BUS.register(new ChoiceEventTriggers());
        // Registering a Class object instead of an instance subscribes that class's static
        // SubscribeEvent methods, as is done for the other two classes passed this way.
        NeoForge.EVENT_BUS.register(StageHorrorEvents.class);
        NeoForge.EVENT_BUS.register(QuietMomentsHandler.class);
        // addListener infers the event type from the referenced method's parameter, so no
        // annotation is needed on that method.
        NeoForge.EVENT_BUS.addListener(WillpowerManager::onLivingFall);
        NeoForge.EVENT_BUS.register(new CalsavanCommands());
        NeoForge.EVENT_BUS.register(MemoryDimension.class);
        NeoForge.EVENT_BUS.register(new VoidWhisperHandler());

        // Payload registration is a mod-bus event, unlike the login and logout events, which go on
        // the game bus.
        modEventBus.addListener(this::onRegisterPayloads);
        // The login and logout methods are private and carry no SubscribeEvent annotation, so the
        // register(this) call above does not pick them up and they must be added here explicitly.
        NeoForge.EVENT_BUS.addListener(this::onPlayerLogin);
        NeoForge.EVENT_BUS.addListener(this::onPlayerLogout);

        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);

        ModGameRules.init();
    }

    /**
     * Curios support is optional: the compat method reference is evaluated only inside this
     * branch, so the compat class is linked only when that mod is loaded. enqueueWork defers the
     * call to the main thread after parallel setup.
     */
    private void commonSetup(FMLCommonSetupEvent event) {
        LOGGER.info("HELLO FROM COMMON SETUP");
        if (net.neoforged.fml.ModList.get().isLoaded("curios")) {
            event.enqueueWork(com.calsavan.compat.CuriosCompat::init);
        }
    }

    private void onRegisterPayloads(net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent event) {
        // All payloads below share version "1"; both sides of a connection must present the same
        // string for this channel to match.
        net.neoforged.neoforge.network.registration.PayloadRegistrar registrar = event.registrar("1");
        // Each playToClient handler only sets client-side state or opens a screen from the
        // payload's fields; no reply is sent from these.
        registrar.playToClient(BloodMoonPayload.TYPE, BloodMoonPayload.STREAM_CODEC,
            (payload, ctx) -> BloodMoonSkyHandler.setBloodMoonActive(payload.active()));
        registrar.playToClient(WillpowerSyncPayload.TYPE, WillpowerSyncPayload.STREAM_CODEC,
            (payload, ctx) -> HorrorClientEffects.setClientWillpower(payload.willpower()));
        registrar.playToClient(StageSyncPayload.TYPE, StageSyncPayload.STREAM_CODEC,
            (payload, ctx) -> HorrorClientEffects.setClientStage(payload.stageIndex()));
        registrar.playToClient(ScreenFlashPayload.TYPE, ScreenFlashPayload.STREAM_CODEC,
            (payload, ctx) -> HorrorClientEffects.triggerScreenFlash(payload.durationTicks()));
        registrar.playToClient(StageEffectPayload.TYPE, StageEffectPayload.STREAM_CODEC,
            (payload, ctx) -> HorrorClientEffects.onStageEffect(payload.effectId()));
        registrar.playToClient(com.calsavan.network.OpenChoiceScreenPayload.TYPE,
            com.calsavan.network.OpenChoiceScreenPayload.STREAM_CODEC,
            (payload, ctx) -> CalsavanModClient.openFinalChoiceScreen());
        // Server-bound handlers cast the context player to ServerPlayer because these payloads
        // only arrive on the server. A true fight flag picks the fight branch and anything else
        // picks rest; no stage check is made here.
        registrar.playToServer(FinalChoiceResponsePayload.TYPE, FinalChoiceResponsePayload.STREAM_CODEC,
            (payload, ctx) -> {
                ServerPlayer sp = (ServerPlayer) ctx.player();
                if (payload.fight()) {
                    FinalChoiceHandler.chooseFight(sp);
                } else {
                    FinalChoiceHandler.chooseRest(sp);
                }
            });
        registrar.playToClient(com.calsavan.network.OpenMoralChoicePayload.TYPE,
            com.calsavan.network.OpenMoralChoicePayload.STREAM_CODEC,
            (payload, ctx) -> CalsavanModClient.openMoralChoiceScreen(payload.choiceOrdinal()));
        registrar.playToServer(com.calsavan.network.MoralChoiceResponsePayload.TYPE,
            com.calsavan.network.MoralChoiceResponsePayload.STREAM_CODEC,
            (payload, ctx) -> {
                net.minecraft.server.level.ServerPlayer sp = (net.minecraft.server.level.ServerPlayer) ctx.player();
                MoralChoiceId[] choices = MoralChoiceId.values();
                int ordinal = payload.choiceOrdinal();
                // Ordinals come from the client, so any value outside the enum's range is dropped
                // silently before indexing values().
                if (ordinal < 0 || ordinal >= choices.length) {
                    return;
                }
                MoralChoiceId choice = choices[ordinal];
                int selected = payload.selected();
                // A negative selection records trait 2 without consulting the choice; a
                // non-negative one is passed to traitFor unchanged. For example, ordinal 0 with
                // selected -1 stores trait 2 against the first MoralChoiceId.
                int trait = selected < 0 ? 2 : choice.traitFor(selected);
                PlayerChoiceData.recordChoice(sp.getUUID(), choice, trait);
            });
        registrar.playToClient(com.calsavan.network.OpenEndingScreenPayload.TYPE,
            com.calsavan.network.OpenEndingScreenPayload.STREAM_CODEC,
            (payload, ctx) -> CalsavanModClient.openEndingScreen(payload.ending()));
        registrar.playToClient(com.calsavan.network.OpenResetScreenPayload.TYPE,
            com.calsavan.network.OpenResetScreenPayload.STREAM_CODEC,
            (payload, ctx) -> CalsavanModClient.openResetConfirmScreen());
        registrar.playToServer(ConfirmResetPayload.TYPE, ConfirmResetPayload.STREAM_CODEC,
            (payload, ctx) -> {
                ServerPlayer sp = (ServerPlayer) ctx.player();
                // A reset request is honoured only when the player's stage is RESOLVED; in any
                // other stage the packet is ignored and no message is sent.
                if (StoryProgressManager.getStage(sp) == StoryStage.RESOLVED) {
                    StoryProgressManager.fullReset(sp);
                    // The empty components frame the two italic grey lines with blank chat lines
                    // above and below.
                    sp.sendSystemMessage(net.minecraft.network.chat.Component.empty());
                    sp.sendSystemMessage(net.minecraft.network.chat.Component.literal("— The crystal dims. —")
                        .withStyle(net.minecraft.ChatFormatting.DARK_GRAY, net.minecraft.ChatFormatting.ITALIC));
                    sp.sendSystemMessage(net.minecraft.network.chat.Component.literal("It begins again.")
                        .withStyle(net.minecraft.ChatFormatting.DARK_GRAY, net.minecraft.ChatFormatting.ITALIC));
                    sp.sendSystemMessage(net.minecraft.network.chat.Component.empty());
                }
            });
        registrar.playToClient(com.calsavan.network.OpenMemoryDoorPayload.TYPE,
            com.calsavan.network.OpenMemoryDoorPayload.STREAM_CODEC,
            (payload, ctx) -> CalsavanModClient.openMemoryDoorScreen());
        registrar.playToServer(com.calsavan.network.MemoryDoorResponsePayload.TYPE,
            com.calsavan.network.MemoryDoorResponsePayload.STREAM_CODEC,
            (payload, ctx) -> {
                ServerPlayer sp = (ServerPlayer) ctx.player();
                // A false leave flag does nothing, so the player stays where they are.
                if (payload.leave()) {
                    MemoryDimension.leaveMemory(sp);
                }
            });
        registrar.playToClient(com.calsavan.network.OpenMemoryNotePayload.TYPE,
            com.calsavan.network.OpenMemoryNotePayload.STREAM_CODEC,
            (payload, ctx) -> CalsavanModClient.openMemoryNoteScreen(payload.noteId()));
        registrar.playToClient(com.calsavan.network.OpenAnsweringMachinePayload.TYPE,
            com.calsavan.network.OpenAnsweringMachinePayload.STREAM_CODEC,
            (payload, ctx) -> CalsavanModClient.openAnsweringMachineScreen());
        registrar.playToServer(com.calsavan.network.AnsweringMachinePlayedPayload.TYPE,
            com.calsavan.network.AnsweringMachinePlayedPayload.STREAM_CODEC,
            (payload, ctx) -> {
                ServerPlayer sp = (ServerPlayer) ctx.player();
                MemoryDimension.onMachinePlayed(sp);
            });
        LOGGER.info("[Calsavan] Network payloads registered");
    }

    /**
     * The player is first ejected if they are in the memory dimension, before their state is
     * synced. The blood moon packet is sent only while one is active, whereas willpower and stage
     * are always sent so the client starts with current values.
     */
    private void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            MemoryDimension.ejectIfInMemory(sp);
            if (BloodMoonManager.isBloodMoonActive()) {
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp, new BloodMoonPayload(true));
            }
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp,
                new WillpowerSyncPayload((int) WillpowerManager.getWillpower(sp)));
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp,
                new StageSyncPayload(StoryProgressManager.getStage(sp).index));
        }
    }

    /**
     * On logout both per-UUID stores are cleared using the UUID captured once from the leaving
     * player.
     */
    private void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            var id = sp.getUUID();
            ChoiceEventTriggers.onPlayerLeave(id);
            PlayerChoiceData.remove(id);
        }
    }

    /**
     * Picked up by the register(this) call in the constructor; it only logs.
     */
    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        LOGGER.info("HELLO from server starting");
    }

    /**
     * Static fields initialise in textual order, so these registers must stay above every item and
     * tab field that calls them, or those initialisers would see null.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MODID);
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MODID);

    /**
     * Saturation is nutrition × modifier × 2, so 7 × 1.0 × 2 gives 14. alwaysEdible lets it be
     * eaten even on a full hunger bar.
     */
    public static final DeferredItem<Item> GOLDEN_BREAD = ITEMS.registerSimpleItem("golden_bread",
        new Item.Properties().food(new net.minecraft.world.food.FoodProperties.Builder()
            .nutrition(7).saturationModifier(1.0F).alwaysEdible().build()));

    /**
     * Gives 10 × 1.2 × 2 = 24 saturation, and stacks to one.
     */
    public static final DeferredItem<Item> GOLDEN_STEW = ITEMS.registerSimpleItem("golden_stew",
        new Item.Properties().food(new net.minecraft.world.food.FoodProperties.Builder()
            .nutrition(10).saturationModifier(1.2F).alwaysEdible().build()).stacksTo(1));

    /**
     * Registered as a plain Item whose stack size is capped at one; nothing in this class gives it
     * behaviour.
     */
    public static final DeferredItem<Item> IRON_WARD = ITEMS.registerSimpleItem("iron_ward",
        new Item.Properties().stacksTo(1));

    public static final DeferredItem<Item> AMULET_OF_THE_WAKING = ITEMS.registerSimpleItem("amulet_of_the_waking",
        new Item.Properties().stacksTo(1));

    public static final DeferredItem<Item> SOUL_BOUND_AMULET = ITEMS.registerSimpleItem("soul_bound_amulet",
        new Item.Properties().stacksTo(1));

    // --- Crafting materials ---

    public static final DeferredItem<Item> GOLDIMINION_INGOT = ITEMS.registerSimpleItem("goldiminion_ingot",
        new Item.Properties());

    /**
     * Default properties, so it stacks to the usual 64.
     */
    public static final DeferredItem<Item> GOLDIMITE_INGOT = ITEMS.registerSimpleItem("goldimite_ingot",
        new Item.Properties());

    // --- Goldiminion armor ---

    public static final DeferredItem<ArmorItem> GOLDIMINION_HELMET = ITEMS.register("goldiminion_helmet",
        () -> new ArmorItem(ModArmorMaterials.GOLDIMINION, ArmorItem.Type.HELMET,
            new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(27))));

    /**
     * Armor durability is the slot's base value times the multiplier. With the chestplate base of
     * 16, the 27 here gives 432, against 297 for the helmet (11 × 27).
     */
    public static final DeferredItem<ArmorItem> GOLDIMINION_CHESTPLATE = ITEMS.register("goldiminion_chestplate",
        () -> new ArmorItem(ModArmorMaterials.GOLDIMINION, ArmorItem.Type.CHESTPLATE,
            new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(27))));

    public static final DeferredItem<ArmorItem> GOLDIMINION_LEGGINGS = ITEMS.register("goldiminion_leggings",
        () -> new ArmorItem(ModArmorMaterials.GOLDIMINION, ArmorItem.Type.LEGGINGS,
            new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(27))));

    public static final DeferredItem<ArmorItem> GOLDIMINION_BOOTS = ITEMS.register("goldiminion_boots",
        () -> new ArmorItem(ModArmorMaterials.GOLDIMINION, ArmorItem.Type.BOOTS,
            new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(27))));

    // --- Goldimite armor ---

    public static final DeferredItem<ArmorItem> GOLDIMITE_HELMET = ITEMS.register("goldimite_helmet",
        () -> new ArmorItem(ModArmorMaterials.GOLDIMITE, ArmorItem.Type.HELMET,
            new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(48))));

    /**
     * The same pieces on the higher multiplier of 48, so this chestplate lasts 16 × 48 = 768 uses.
     */
    public static final DeferredItem<ArmorItem> GOLDIMITE_CHESTPLATE = ITEMS.register("goldimite_chestplate",
        () -> new ArmorItem(ModArmorMaterials.GOLDIMITE, ArmorItem.Type.CHESTPLATE,
            new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(48))));

    public static final DeferredItem<ArmorItem> GOLDIMITE_LEGGINGS = ITEMS.register("goldimite_leggings",
        () -> new ArmorItem(ModArmorMaterials.GOLDIMITE, ArmorItem.Type.LEGGINGS,
            new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(48))));

    public static final DeferredItem<ArmorItem> GOLDIMITE_BOOTS = ITEMS.register("goldimite_boots",
        () -> new ArmorItem(ModArmorMaterials.GOLDIMITE, ArmorItem.Type.BOOTS,
            new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(48))));

    // --- Tools ---

    public static final DeferredItem<SwordItem> GOLDIMINION_SWORD = ITEMS.register("goldiminion_sword",
        () -> new SwordItem(ModToolTiers.GOLDIMINION,
            new Item.Properties().attributes(SwordItem.createAttributes(ModToolTiers.GOLDIMINION, 4, -1.4f))));

    /**
     * The float pair is the attack damage added to the tier's bonus, followed by an attack speed
     * offset from the base of 4.0, so -3.0 leaves one swing per second. The boolean differs
     * between the two axe tiers.
     */
    public static final DeferredItem<TreeAxeItem> GOLDIMINION_AXE = ITEMS.register("goldiminion_axe",
        () -> new TreeAxeItem(ModToolTiers.GOLDIMINION, false,
            new Item.Properties().attributes(AxeItem.createAttributes(ModToolTiers.GOLDIMINION, 5.0f, -3.0f))));

    /**
     * The two shovel tiers differ only in the tier and the integer argument, 1 here and 2 for the
     * goldimite shovel.
     */
    public static final DeferredItem<AreaShovelItem> GOLDIMINION_SHOVEL = ITEMS.register("goldiminion_shovel",
        () -> new AreaShovelItem(ModToolTiers.GOLDIMINION, 1,
            new Item.Properties().attributes(ShovelItem.createAttributes(ModToolTiers.GOLDIMINION, 1.5f, -3.0f))));

    /**
     * Zero damage and a zero speed offset leave the hoe at the base attack speed of 4.0.
     */
    public static final DeferredItem<SmartHoeItem> GOLDIMINION_HOE = ITEMS.register("goldiminion_hoe",
        () -> new SmartHoeItem(ModToolTiers.GOLDIMINION, false,
            new Item.Properties().attributes(HoeItem.createAttributes(ModToolTiers.GOLDIMINION, 0.0f, 0.0f))));

    /**
     * With the -1.0 offset the goldimite sword swings at 3.0 per second, against 2.6 for the
     * goldiminion sword's -1.4.
     */
    public static final DeferredItem<SwordItem> GOLDIMITE_SWORD = ITEMS.register("goldimite_sword",
        () -> new SwordItem(ModToolTiers.GOLDIMITE,
            new Item.Properties().attributes(SwordItem.createAttributes(ModToolTiers.GOLDIMITE, 6, -1.0f))));

    public static final DeferredItem<TreeAxeItem> GOLDIMITE_AXE = ITEMS.register("goldimite_axe",
        () -> new TreeAxeItem(ModToolTiers.GOLDIMITE, true,
            new Item.Properties().attributes(AxeItem.createAttributes(ModToolTiers.GOLDIMITE, 5.0f, -3.0f))));

    public static final DeferredItem<AreaShovelItem> GOLDIMITE_SHOVEL = ITEMS.register("goldimite_shovel",
        () -> new AreaShovelItem(ModToolTiers.GOLDIMITE, 2,
            new Item.Properties().attributes(ShovelItem.createAttributes(ModToolTiers.GOLDIMITE, 1.5f, -3.0f))));

    public static final DeferredItem<SmartHoeItem> GOLDIMITE_HOE = ITEMS.register("goldimite_hoe",
        () -> new SmartHoeItem(ModToolTiers.GOLDIMITE, true,
            new Item.Properties().attributes(HoeItem.createAttributes(ModToolTiers.GOLDIMITE, 0.0f, 0.0f))));

    // --- Area pickaxes ---

    public static final DeferredItem<AreaPickaxeItem> GOLDIMINION_PICKAXE = ITEMS.register("goldiminion_pickaxe",
        () -> new AreaPickaxeItem(ModToolTiers.GOLDIMINION, 1, 9.0f,
            new Item.Properties().attributes(DiggerItem.createAttributes(ModToolTiers.GOLDIMINION, 1.0f, -2.8f))));

    /**
     * Built with the generic DiggerItem attribute helper; -2.8 gives 1.2 swings per second. It
     * passes 2 and 12.0 where the goldiminion pickaxe passes 1 and 9.0.
     */
    public static final DeferredItem<AreaPickaxeItem> GOLDIMITE_PICKAXE = ITEMS.register("goldimite_pickaxe",
        () -> new AreaPickaxeItem(ModToolTiers.GOLDIMITE, 2, 12.0f,
            new Item.Properties().attributes(DiggerItem.createAttributes(ModToolTiers.GOLDIMITE, 1.0f, -2.8f))));

    /**
     * No stack limit is set, unlike the photograph below, so the default of 64 applies.
     */
    public static final DeferredItem<CrystalOfResolveItem> CRYSTAL_OF_RESOLVE = ITEMS.register("crystal_of_resolve",
        () -> new CrystalOfResolveItem(new Item.Properties()));

    public static final DeferredItem<PhotographItem> PHOTOGRAPH = ITEMS.register("photograph",
        () -> new PhotographItem(new Item.Properties().stacksTo(1)));

    /**
     * withTabsBefore places this tab after the vanilla combat tab. The icon and contents are
     * suppliers, so the deferred items are resolved only when the tab is built, after item
     * registration has run.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<net.minecraft.world.item.CreativeModeTab, net.minecraft.world.item.CreativeModeTab> CALSAVAN_TAB = CREATIVE_MODE_TABS.register("calsavan_tab", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.calsavan"))
            .withTabsBefore(net.minecraft.world.item.CreativeModeTabs.COMBAT)
            .icon(() -> GOLDEN_BREAD.get().getDefaultInstance())
            .displayItems((parameters, output) -> {
                // The accept order is the display order in the tab, and every item field of this
                // class is listed exactly once; a new item needs its own line here to appear.
                output.accept(GOLDEN_BREAD.get());
                output.accept(GOLDEN_STEW.get());
                output.accept(IRON_WARD.get());
                output.accept(AMULET_OF_THE_WAKING.get());
                output.accept(SOUL_BOUND_AMULET.get());
                output.accept(GOLDIMINION_INGOT.get());
                output.accept(GOLDIMINION_HELMET.get());
                output.accept(GOLDIMINION_CHESTPLATE.get());
                output.accept(GOLDIMINION_LEGGINGS.get());
                output.accept(GOLDIMINION_BOOTS.get());
                // Each ingot is placed directly before the armor set of its tier.
                output.accept(GOLDIMITE_INGOT.get());
                output.accept(GOLDIMITE_HELMET.get());
                output.accept(GOLDIMITE_CHESTPLATE.get());
                output.accept(GOLDIMITE_LEGGINGS.get());
                output.accept(GOLDIMITE_BOOTS.get());
                output.accept(GOLDIMINION_SWORD.get());
                output.accept(GOLDIMINION_AXE.get());
                output.accept(GOLDIMINION_SHOVEL.get());
                output.accept(GOLDIMINION_HOE.get());
                output.accept(GOLDIMITE_SWORD.get());
                output.accept(GOLDIMITE_AXE.get());
                output.accept(GOLDIMITE_SHOVEL.get());
                output.accept(GOLDIMITE_HOE.get());
                // The pickaxes follow both tool groups rather than sitting with their own tier's
                // tools.
                output.accept(GOLDIMINION_PICKAXE.get());
                output.accept(GOLDIMITE_PICKAXE.get());
                output.accept(CRYSTAL_OF_RESOLVE.get());
                output.accept(PHOTOGRAPH.get());
            }).build());

}
