/*
 * Draws doppelganger entities with the vanilla player model and picks each one's skin at draw
 * time. The constructor builds the model from the player layer. getTextureLocation looks up the
 * entity's synced owner in the client's player list and falls back to a fixed default skin. The
 * static handler binds the renderer to the entity type on the mod event bus.
 */
package com.calsavan.client;

import com.calsavan.ModEntityTypes;
import com.calsavan.horror.DoppelgangerEntity;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Draws a doppelganger as a player wearing its owner's skin. */
@EventBusSubscriber(modid = "calsavan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public class DoppelgangerRenderer extends LivingEntityRenderer<DoppelgangerEntity, PlayerModel<DoppelgangerEntity>> {

    /** The default skin, for an owner who is not in the player list. */
    private static final ResourceLocation TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png");

    public DoppelgangerRenderer(EntityRendererProvider.Context ctx) {
        // The false argument picks the wide-armed model, which matches the wide default texture;
        // 0.5f is the shadow radius.
        super(ctx, new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false), 0.5f);
    }

    @Override
    public ResourceLocation getTextureLocation(DoppelgangerEntity entity) {
        UUID owner = entity.getOwnerUUID();
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        // The owner is null when the synced value is empty, and the connection can be null; either
        // case, or an owner missing from the player list, yields the default skin.
        PlayerInfo info = owner != null && conn != null ? conn.getPlayerInfo(owner) : null;
        return info != null ? info.getSkin().texture() : TEXTURE;
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntityTypes.DOPPELGANGER.get(), DoppelgangerRenderer::new);
    }
}
