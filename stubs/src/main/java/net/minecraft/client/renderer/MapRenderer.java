package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.MapRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/**
 * Stand-in for Minecraft's map renderer: extraction sets the vanilla texture {@code minecraft:map/<id>},
 * drawing takes the state's texture for the base layer and records it.
 */
public class MapRenderer {
    private final Map<Identifier, DynamicTexture> mapTextures = new HashMap<>();

    public void extractRenderState(MapId id, MapItemSavedData data, MapRenderState state) {
        state.texture = Identifier.withDefaultNamespace("map/" + id.id());
        // The scene's map colours never change, so each vanilla texture is built once.
        mapTextures.computeIfAbsent(state.texture, texture -> {
            NativeImage image = new NativeImage(128, 128, false);
            for (int index = 0; index < 128 * 128; index++) {
                image.setPixel(index & 127, index >> 7, MapColor.getColorFromPackedId(Byte.toUnsignedInt(data.colors[index])));
            }
            return new DynamicTexture(texture::toString, image);
        });
    }

    /** inFrame is true for a map in an item frame, false for one held in the hand. */
    public void render(MapRenderState state, boolean inFrame) {
        Identifier base = state.texture;
        DynamicTexture texture = mapTextures.get(base);
        state.drawnTexture = base;
        state.drawn = texture != null ? texture : Minecraft.getInstance().getTextureManager().getTexture(base);
    }
}
