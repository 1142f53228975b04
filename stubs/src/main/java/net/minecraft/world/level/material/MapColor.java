package net.minecraft.world.level.material;

/**
 * Stand-in for Minecraft's map colour table: a packed id is a base colour times 4 plus one of
 * four brightness steps; base 0 is transparent. The base colours are plain ones of this stand-in.
 */
public final class MapColor {
    private static final int[] BRIGHTNESS = {180, 220, 255, 135};

    public static int getColorFromPackedId(int packedId) {
        int base = packedId >> 2;
        if (base == 0) return 0;
        int brightness = BRIGHTNESS[packedId & 3];
        int red = (base * 40 & 255) * brightness / 255;
        int green = (base * 90 & 255) * brightness / 255;
        int blue = (base * 160 & 255) * brightness / 255;
        return 0xFF000000 | red << 16 | green << 8 | blue;
    }
}
