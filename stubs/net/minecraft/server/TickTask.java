// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.server;

/** Work handed to the server thread, run in the task part of a server tick. */
public class TickTask implements Runnable {
    private final Runnable runnable;

    public TickTask(int tick, Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
