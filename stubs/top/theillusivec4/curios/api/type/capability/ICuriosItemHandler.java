// Stand-in for the Curios API: only what the calsavan mod calls.
package top.theillusivec4.curios.api.type.capability;

import java.util.Optional;

import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

// An entity's curio inventory: one stacks handler per slot type.
public interface ICuriosItemHandler {
    Optional<ICurioStacksHandler> getStacksHandler(String identifier);
}
