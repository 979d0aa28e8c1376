package com.calsavan;

import java.util.function.Supplier;

import com.calsavan.client.AnsweringMachineScreen;
import com.calsavan.client.EndingScreen;
import com.calsavan.client.FinalChoiceScreen;
import com.calsavan.client.MemoryDoorScreen;
import com.calsavan.client.MemoryNoteScreen;
import com.calsavan.client.MoralChoiceScreen;
import com.calsavan.client.ResetConfirmScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

// This class will not load on dedicated servers. Accessing client side code from here is safe.
@Mod(value = "calsavan", dist = Dist.CLIENT)
// You can use EventBusSubscriber to automatically register all static methods in the class annotated with @SubscribeEvent
@EventBusSubscriber(modid = "calsavan", value = Dist.CLIENT)
public class CalsavanModClient {
    public CalsavanModClient(ModContainer container) {
        // Allows NeoForge to create a config screen for this mod's configs.
        // The config screen is accessed by going to the Mods screen > clicking on your mod > clicking on config.
        // Do not forget to add translations for your config options to the en_us.json file.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
    }

    // The screens that the server's payloads open. CalsavanMod's payload handlers call these, so that
    // the common class names no screen and still loads on a dedicated server.
    public static void openFinalChoiceScreen() { open(FinalChoiceScreen::new); }
    public static void openMoralChoiceScreen(int choiceOrdinal) { open(() -> new MoralChoiceScreen(choiceOrdinal)); }
    public static void openEndingScreen(int ending) { open(() -> new EndingScreen(ending)); }
    public static void openResetConfirmScreen() { open(ResetConfirmScreen::new); }
    public static void openMemoryDoorScreen() { open(MemoryDoorScreen::new); }
    public static void openMemoryNoteScreen(int noteId) { open(() -> new MemoryNoteScreen(noteId)); }
    public static void openAnsweringMachineScreen() { open(AnsweringMachineScreen::new); }

    private static void open(Supplier<Screen> screen) {
        Minecraft.getInstance().execute(() -> Minecraft.getInstance().setScreen(screen.get()));
    }

    @SubscribeEvent
    static void onClientSetup(FMLClientSetupEvent event) {
        CalsavanMod.LOGGER.info("HELLO FROM CLIENT SETUP");
        CalsavanMod.LOGGER.info("MINECRAFT NAME >> {}", Minecraft.getInstance().getUser().getName());
    }

    @SubscribeEvent
    static void onItemTooltip(ItemTooltipEvent event) {
        Item item = event.getItemStack().getItem();
        String tooltipKey = null;
        if (item == CalsavanMod.IRON_WARD.get())
            tooltipKey = "item.calsavan.iron_ward.tooltip";
        else if (item == CalsavanMod.AMULET_OF_THE_WAKING.get())
            tooltipKey = "item.calsavan.amulet_of_the_waking.tooltip";
        else if (item == CalsavanMod.SOUL_BOUND_AMULET.get())
            tooltipKey = "item.calsavan.soul_bound_amulet.tooltip";
        if (tooltipKey == null) return;
        // Split on newline so each line of the translation appears as its own tooltip line.
        for (String line : Component.translatable(tooltipKey).getString().split("\\n")) {
            event.getToolTip().add(Component.literal(line));
        }
    }
}
