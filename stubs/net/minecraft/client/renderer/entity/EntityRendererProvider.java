// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.world.entity.Entity;

import java.util.Map;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    class Context {
        private final Map<ModelLayerLocation, LayerDefinition> layers;

        // Host: the context over the layer definitions registered for this resource load
        public Context(Map<ModelLayerLocation, LayerDefinition> layers) {
            this.layers = layers;
        }

        public ModelPart bakeLayer(ModelLayerLocation location) {
            LayerDefinition definition = layers.get(location);
            if (definition == null) {
                throw new IllegalArgumentException("No model for layer " + location);
            }
            return definition.bakeRoot();
        }
    }
}
