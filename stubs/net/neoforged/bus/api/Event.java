// Stand-in for NeoForge 21.1: only what the calsavan mod calls.
package net.neoforged.bus.api;

public abstract class Event {
    private boolean canceled;

    boolean canceledState() {
        return canceled;
    }

    void canceledState(boolean value) {
        canceled = value;
    }
}
