package dev.dalvavio.mixin;

import dev.dalvavio.DalvaVioClient;
import dev.dalvavio.access.MapRenderStateAccess;

import net.minecraft.client.renderer.MapRenderer;
import net.minecraft.client.renderer.state.MapRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stores the HD texture of a bound map in its render state, and draws the base layer of a map in
 * an item frame with it; held maps, markers and names stay vanilla.
 */
@Mixin(value = MapRenderer.class, remap = false)
public abstract class MapRendererMixin {
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void dalvavio$extractTexture(MapId id, MapItemSavedData data, MapRenderState state, CallbackInfo callback) {
        ((MapRenderStateAccess) state).dalvavio$setTexture(DalvaVioClient.textureFor(id, data));
    }

    @Redirect(method = "render", at = @At(value = "FIELD",
            target = "Lnet/minecraft/client/renderer/state/MapRenderState;texture:Lnet/minecraft/resources/Identifier;"))
    private Identifier dalvavio$baseTexture(MapRenderState state, MapRenderState renderState, boolean inFrame) {
        Identifier texture = ((MapRenderStateAccess) state).dalvavio$getTexture();
        return inFrame && texture != null ? texture : state.texture;
    }
}
