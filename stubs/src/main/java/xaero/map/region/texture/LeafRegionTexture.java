/*
 * Fills a 64-by-64 colour buffer from the processor's surface colours and fixes every height at
 * 64; caching writes colours then heights, and reading uses only the stream and both arrays.
 */
package xaero.map.region.texture;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import xaero.map.MapProcessor;
import xaero.map.region.LeveledRegion;
import xaero.map.region.MapTileChunk;

/**
 * Stand-in for Xaero's tile texture: a colour buffer with one int a pixel, blue, green, red and
 * alpha from the highest byte down, and a height a pixel, 32767 where the block is unknown.
 */
public class LeafRegionTexture {
    private static final int SIDE = 64;
    private final MapTileChunk tileChunk;
    private final short[] heights = new short[SIDE * SIDE];
    private ByteBuffer colorBuffer;

    public LeafRegionTexture(MapTileChunk tileChunk) {
        this.tileChunk = tileChunk;
    }

    public void build(MapProcessor processor) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(SIDE * SIDE * 4);
        for (int index = 0; index < SIDE * SIDE; index++) {
            int rgb = processor.surfaceColor(tileChunk.getX() * SIDE + index % SIDE, tileChunk.getZ() * SIDE + index / SIDE);
            buffer.putInt(index * 4, (rgb & 255) << 24 | (rgb >> 8 & 255) << 16 | (rgb >> 16 & 255) << 8 | 255);
            heights[index] = 64;
        }
        colorBuffer = buffer;
    }

    public void writeCacheData(DataOutputStream output) throws IOException {
        for (int index = 0; index < SIDE * SIDE; index++) output.writeInt(colorBuffer.getInt(index * 4));
        for (short height : heights) output.writeShort(height);
    }

    public void readCacheData(int version, int tileVersion, DataInputStream input, byte[] colorBytes, byte[] heightBytes,
                              LeveledRegion region, MapProcessor processor, int x, int z, boolean affectsParent) throws IOException {
        input.readFully(colorBytes);
        input.readFully(heightBytes);
        colorBuffer = ByteBuffer.allocateDirect(colorBytes.length).put(colorBytes).flip();
        ByteBuffer.wrap(heightBytes).asShortBuffer().get(heights);
    }

    public MapTileChunk getTileChunk() {
        return tileChunk;
    }

    public ByteBuffer getDirectColorBuffer() {
        return colorBuffer;
    }

    public int getHeight(int x, int z) {
        return heights[z * SIDE + x];
    }
}
