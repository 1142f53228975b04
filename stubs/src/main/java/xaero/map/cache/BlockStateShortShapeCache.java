package xaero.map.cache;

/** Stand-in for Xaero's BlockStateShortShapeCache, a parameter type of MapTileChunk.updateBuffers. */
public class BlockStateShortShapeCache {
}
