// Stand-in for the Curios API: only what the calsavan mod calls.
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;

// Which slot (type identifier and index) of which entity a curio sits in.
public record SlotContext(String identifier, LivingEntity entity, int index) {
}
