// Stand-in for Minecraft 1.21.1 DamageType: only what the calsavan mod calls.
package net.minecraft.world.damagesource;

// A damage type as the data files give it (message_id, exhaustion).
public record DamageType(String msgId, float exhaustion) {
}
