package xaero.map.region;

/** Stand-in for Xaero's MapUpdateFastConfig, a parameter type of MapTileChunk.updateBuffers. */
public class MapUpdateFastConfig {
}
