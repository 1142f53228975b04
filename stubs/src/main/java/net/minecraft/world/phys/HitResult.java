package net.minecraft.world.phys;

/** Stand-in for Minecraft's crosshair target. */
public abstract class HitResult {
}
