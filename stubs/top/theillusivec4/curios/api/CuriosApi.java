// Stand-in for the Curios API: only what the calsavan mod calls.
package top.theillusivec4.curios.api;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.common.CuriosInventory;

public final class CuriosApi {
    private static final Map<Item, ICurioItem> CURIOS = new IdentityHashMap<>();
    private static final ICurioItem DEFAULT = new ICurioItem() {
    };

    private CuriosApi() {}

    public static void registerCurio(Item item, ICurioItem curio) {
        CURIOS.put(item, curio);
    }

    // Host-internal: the behaviour registered for item, else the default one.
    public static ICurioItem getCurio(Item item) {
        return CURIOS.getOrDefault(item, DEFAULT);
    }

    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        return Optional.ofNullable(CuriosInventory.of(entity));
    }
}
