package net.minecraft.client.renderer.state;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's map render state; the drawn fields record what the renderer last drew. */
public class MapRenderState {
    public Identifier texture;
    public Identifier drawnTexture;
    public DynamicTexture drawn;
}
