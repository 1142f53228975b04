/*
 * Keeps a tile's region, coordinates, load state and update flag; updateBuffers uses only the
 * processor, to fill the leaf texture, then clears the flag.
 */
package xaero.map.region;

import xaero.map.MapProcessor;
import xaero.map.biome.BlockTintProvider;
import xaero.map.cache.BlockStateShortShapeCache;
import xaero.map.region.texture.LeafRegionTexture;

/** Stand-in for Xaero's tile of 64 by 64 blocks, at absolute tile coordinates. */
public class MapTileChunk {
    private final MapRegion inRegion;
    private final int x;
    private final int z;
    private final LeafRegionTexture leafTexture = new LeafRegionTexture(this);
    private int loadState;
    private boolean toUpdateBuffers;

    public MapTileChunk(MapRegion inRegion, int x, int z) {
        this.inRegion = inRegion;
        this.x = x;
        this.z = z;
    }

    /** Rebuilds the tile's colour buffer from the surface map. */
    public void updateBuffers(MapProcessor processor, BlockTintProvider blockTintProvider, OverlayManager overlayManager,
                              boolean detailed, BlockStateShortShapeCache shapeCache, MapUpdateFastConfig updateConfig) {
        leafTexture.build(processor);
        toUpdateBuffers = false;
    }

    public MapRegion getInRegion() {
        return inRegion;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public LeafRegionTexture getLeafTexture() {
        return leafTexture;
    }

    public int getLoadState() {
        return loadState;
    }

    public void setLoadState(int loadState) {
        this.loadState = loadState;
    }

    public boolean getToUpdateBuffers() {
        return toUpdateBuffers;
    }

    public void setToUpdateBuffers(boolean toUpdateBuffers) {
        this.toUpdateBuffers = toUpdateBuffers;
    }
}
