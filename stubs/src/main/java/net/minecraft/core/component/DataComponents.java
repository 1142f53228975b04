package net.minecraft.core.component;

/** Stand-in for Minecraft's data component types. */
public final class DataComponents {
    public static final Object MAP_ID = new Object();
}
