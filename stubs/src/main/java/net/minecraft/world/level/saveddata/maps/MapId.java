package net.minecraft.world.level.saveddata.maps;

/** Stand-in for Minecraft's map id. */
public record MapId(int id) {
}
