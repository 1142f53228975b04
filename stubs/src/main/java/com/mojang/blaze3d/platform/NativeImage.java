package com.mojang.blaze3d.platform;

/** Stand-in for Minecraft's native image: ARGB pixels in memory. */
public class NativeImage implements AutoCloseable {
    private final int width;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.pixels = new int[width * height];
    }

    public int getWidth() {
        return width;
    }

    public void setPixel(int x, int y, int argb) {
        pixels[y * width + x] = argb;
    }

    public int[] getPixels() {
        return pixels.clone();
    }

    public boolean isClosed() {
        return pixels == null;
    }

    @Override
    public void close() {
        pixels = null;
    }
}
