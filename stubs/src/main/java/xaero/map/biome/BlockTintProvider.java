package xaero.map.biome;

/** Stand-in for Xaero's BlockTintProvider, a parameter type of MapTileChunk.updateBuffers. */
public class BlockTintProvider {
}
