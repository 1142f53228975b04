package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's texture manager: registered textures by id; release closes one. */
public class TextureManager {
    private final Map<Identifier, DynamicTexture> textures = new HashMap<>();

    public void register(Identifier id, DynamicTexture texture) {
        DynamicTexture previous = textures.put(id, texture);
        if (previous != null && previous != texture) previous.close();
    }

    public void release(Identifier id) {
        DynamicTexture texture = textures.remove(id);
        if (texture != null) texture.close();
    }

    /**
     * An unregistered id gives null here, whereas the real manager loads and registers a texture
     * for it.
     */
    public DynamicTexture getTexture(Identifier id) {
        return textures.get(id);
    }

    public int size() {
        return textures.size();
    }
}
