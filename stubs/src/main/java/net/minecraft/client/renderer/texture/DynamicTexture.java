package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

/** Stand-in for Minecraft's dynamic texture: drawing shows the pixels last uploaded. */
public class DynamicTexture implements AutoCloseable {
    private final NativeImage pixels;
    private int[] uploaded;
    private int uploads;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
        upload();
    }

    public NativeImage getPixels() {
        return pixels;
    }

    /**
     * Here upload only keeps the array from getPixels and counts the call, where the real texture
     * sends the image to the GPU; the label is ignored.
     */
    public void upload() {
        uploaded = pixels.getPixels();
        uploads++;
    }

    public int[] uploadedPixels() {
        return uploaded;
    }

    public int uploads() {
        return uploads;
    }

    @Override
    public void close() {
        pixels.close();
    }
}
