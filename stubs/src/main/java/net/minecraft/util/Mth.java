package net.minecraft.util;

/** Stand-in for Minecraft's math helpers. */
public final class Mth {
    public static int floor(double value) {
        return (int) Math.floor(value);
    }
}
