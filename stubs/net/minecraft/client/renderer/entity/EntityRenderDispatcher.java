// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

// Host: the renderers made on a resource load, one per registered entity type
public class EntityRenderDispatcher {
    private final Map<ModelLayerLocation, LayerDefinition> layers = new LinkedHashMap<>();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new LinkedHashMap<>();

    // Fires the layer and renderer registration on the mod bus, bakes through the context, creates every renderer
    public void load(List<IEventBus> modBuses) {
        Map<ModelLayerLocation, Supplier<LayerDefinition>> definitions = new LinkedHashMap<>();
        // Only the player layer is predefined here, unlike Minecraft, which supplies every vanilla
        // model layer.
        definitions.put(ModelLayers.PLAYER,
                () -> LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, false), 64, 64));
        for (IEventBus bus : modBuses) {
            bus.post(new EntityRenderersEvent.RegisterLayerDefinitions(definitions));
        }
        layers.clear();
        definitions.forEach((location, supplier) -> layers.put(location, supplier.get()));

        Map<EntityType<?>, EntityRendererProvider<?>> providers = new LinkedHashMap<>();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if (BuiltInRegistries.ENTITY_TYPE.getKey(type).getNamespace().equals("minecraft")) {
                // Each vanilla type gets a renderer that draws nothing in this stub, unlike
                // Minecraft's real renderers.
                providers.put(type, NoopRenderer::new);
            }
        }
        for (IEventBus bus : modBuses) {
            bus.post(new EntityRenderersEvent.RegisterRenderers(providers));
        }
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(layers);
        renderers.clear();
        providers.forEach((type, provider) -> renderers.put(type, provider.create(context)));
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if (!renderers.containsKey(type)) {
                throw new IllegalStateException(
                        "No renderer registered for " + BuiltInRegistries.ENTITY_TYPE.getKey(type));
            }
        }
    }

    public Map<EntityType<?>, EntityRenderer<?>> getRenderers() {
        return renderers;
    }
}
