package dev.dalvavio.mixin;

import dev.dalvavio.xaero.XaeroBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xaero.map.region.texture.LeafRegionTexture;

/**
 * Captures a surface tile whenever Xaero finishes reading one from its cache file. remap is false,
 * so the method descriptor must match the target exactly.
 */
@Mixin(value = LeafRegionTexture.class, remap = false)
public abstract class XaeroLeafRegionTextureMixin {
    /**
     * Injecting at TAIL means the texture's color buffer has already been filled from the cache.
     * require = 1 makes Mixin fail at load time if the descriptor no longer matches, instead of
     * silently never capturing.
     */
    @Inject(
            method = "readCacheData(IILjava/io/DataInputStream;[B[BLxaero/map/region/LeveledRegion;Lxaero/map/MapProcessor;IIZ)V",
            at = @At("TAIL"),
            require = 1
    )
    private void dalvavio$captureCachedTile(CallbackInfo callback) {
        XaeroBridge.remember((LeafRegionTexture) (Object) this);
    }
}
