// Stand-in for NeoForge 21.1: only what the calsavan mod calls.
package net.neoforged.bus.api;

// The cancelled state is kept in Event; only events implementing this interface can be cancelled.
public interface ICancellableEvent {
    default void setCanceled(boolean canceled) {
        ((Event) this).canceledState(canceled);
    }

    default boolean isCanceled() {
        return ((Event) this).canceledState();
    }
}
