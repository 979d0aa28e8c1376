// Stand-in for the Curios API: only what the calsavan mod calls.
package top.theillusivec4.curios.api.type.inventory;

public interface ICurioStacksHandler {
    IDynamicStackHandler getStacks();
}
