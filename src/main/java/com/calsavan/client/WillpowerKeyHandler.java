/*
 * Registers a client key mapping with V as the default key and, from the same registration
 * handler, attaches a tick listener to the game event bus. After each client tick, the listener
 * takes a pending key press and sends it to the server as the "willpower" command. The tick
 * listener reads the key set during registration, so it does nothing until registration has run.
 */
package com.calsavan.client;

import com.calsavan.CalsavanMod;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Registers the WILLPOWER keybind (default: V) and sends the /willpower command
 * when pressed. Client-only — registered on the mod event bus.
 */
@EventBusSubscriber(modid = "calsavan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public class WillpowerKeyHandler {

    /**
     * Stays null until onRegisterKeys runs, which is why the tick listener checks it first.
     */
    private static KeyMapping willpowerKey;

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        willpowerKey = new KeyMapping(
            "key.calsavan.check_willpower",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_V,
            "key.categories.calsavan"
        );
        event.register(willpowerKey);

        // The tick listener goes on the game bus
        NeoForge.EVENT_BUS.addListener(WillpowerKeyHandler::onClientTick);
        CalsavanMod.LOGGER.info("[Calsavan] Willpower keybind registered (default: V)");
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        // consumeClick uses up one queued press per call, so extra presses made within one tick
        // are sent on later ticks.
        if (willpowerKey != null && willpowerKey.consumeClick()) {
            ClientPacketListener conn = Minecraft.getInstance().getConnection();
            // There is no connection outside a world, and a press made then is dropped without
            // sending anything.
            if (conn != null) {
                conn.sendCommand("willpower");
            }
        }
    }
}
