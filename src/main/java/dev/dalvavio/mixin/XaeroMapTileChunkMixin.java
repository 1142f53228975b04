package dev.dalvavio.mixin;

import dev.dalvavio.xaero.XaeroBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xaero.map.region.MapTileChunk;

/**
 * Captures a chunk's tile each time Xaero rebuilds that chunk's buffers, so the bridge's cache
 * follows live map updates.
 */
@Mixin(value = MapTileChunk.class, remap = false)
public abstract class XaeroMapTileChunkMixin {
    @Inject(
            method = "updateBuffers(Lxaero/map/MapProcessor;Lxaero/map/biome/BlockTintProvider;Lxaero/map/region/OverlayManager;ZLxaero/map/cache/BlockStateShortShapeCache;Lxaero/map/region/MapUpdateFastConfig;)V",
            at = @At("TAIL"),
            require = 1
    )
    private void dalvavio$captureUpdatedTile(CallbackInfo callback) {
        // getLeafTexture may return null, which remember ignores. The cast through Object is
        // needed because the mixin class is not itself a MapTileChunk at compile time.
        XaeroBridge.remember(((MapTileChunk) (Object) this).getLeafTexture());
    }
}
