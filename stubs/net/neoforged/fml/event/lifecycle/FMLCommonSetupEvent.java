// Stand-in for NeoForge 21.1: only what the calsavan mod calls.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
