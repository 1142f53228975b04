package net.minecraft.world.level.saveddata.maps;

/** Stand-in for Minecraft's map data: its scale and 128 by 128 packed colours. */
public class MapItemSavedData {
    public final byte scale;
    public byte[] colors = new byte[128 * 128];

    public MapItemSavedData(byte scale) {
        this.scale = scale;
    }
}
