package xaero.map.region;

/** Stand-in for Xaero's OverlayManager, a parameter type of MapTileChunk.updateBuffers. */
public class OverlayManager {
}
