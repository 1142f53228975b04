package xaero.map.region;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import xaero.map.MapProcessor;
import xaero.map.file.MapSaveLoad;
import xaero.map.region.texture.LeafRegionTexture;

/**
 * Stand-in for Xaero's region of 8 by 8 tiles. In the scene its state follows its quadrant:
 * x >= 0, z >= 0 loaded (state 2) and up to date; x < 0, z >= 0 loaded with tiles waiting for a
 * buffer update until a refresh; x < 0, z < 0 held only in its cache file (state 3), written where
 * absent; x >= 0, z < 0 on disk but not loaded (state 0) until a load is requested.
 */
public class MapRegion extends LeveledRegion {
    private static final int TILES = 8;
    private final String worldId;
    private final String dimId;
    private final String mwId;
    private final Object dim;
    private final Object biomeRegistry;
    private final int regionX;
    private final int regionZ;
    private final int caveLayer;
    private final int initialVersion;
    private final boolean normalMapData;
    private final MapTileChunk[][] chunks = new MapTileChunk[TILES][TILES];
    private int loadState;
    private boolean reloadRequested;
    private boolean refreshing;
    private boolean hasHadTerrain;
    private File cacheFile;

    public MapRegion(String worldId, String dimId, String mwId, Object dim, int regionX, int regionZ, int caveLayer,
                     int initialVersion, boolean normalMapData, Object biomeRegistry) {
        this.worldId = worldId;
        this.dimId = dimId;
        this.mwId = mwId;
        this.dim = dim;
        this.regionX = regionX;
        this.regionZ = regionZ;
        this.caveLayer = caveLayer;
        this.initialVersion = initialVersion;
        this.normalMapData = normalMapData;
        this.biomeRegistry = biomeRegistry;
    }

    public void openInScene(MapProcessor processor) throws IOException {
        hasHadTerrain = true;
        if (regionZ >= 0) {
            fill(processor, regionX >= 0);
        } else if (regionX < 0) {
            loadState = 3;
            writeCacheIfAbsent(processor);
        }
    }

    private void fill(MapProcessor processor, boolean upToDate) {
        for (int tile = 0; tile < TILES * TILES; tile++) {
            MapTileChunk chunk = newChunk(tile);
            if (upToDate) chunk.getLeafTexture().build(processor);
            else chunk.setToUpdateBuffers(true);
        }
        loadState = 2;
    }

    private MapTileChunk newChunk(int tile) {
        MapTileChunk chunk = new MapTileChunk(this, regionX * TILES + tile % TILES, regionZ * TILES + tile / TILES);
        chunk.setLoadState(2);
        return chunks[tile % TILES][tile / TILES] = chunk;
    }

    public void load(MapProcessor processor) {
        fill(processor, true);
        reloadRequested = false;
    }

    public void refresh(MapProcessor processor) {
        for (MapTileChunk[] column : chunks) {
            for (MapTileChunk chunk : column) {
                if (chunk != null && chunk.getToUpdateBuffers()) chunk.updateBuffers(processor, null, null, false, null, null);
            }
        }
        refreshing = false;
    }

    private void writeCacheIfAbsent(MapProcessor processor) throws IOException {
        File file = findCacheFile(processor.getMapSaveLoad());
        if (file.isFile()) return;
        file.getParentFile().mkdirs();
        try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            for (int tile = 0; tile < TILES * TILES; tile++) {
                LeafRegionTexture texture = newChunk(tile).getLeafTexture();
                texture.build(processor);
                texture.writeCacheData(output);
            }
        }
        deleteBuffers();
    }

    /** Reads every tile of the cache file through LeafRegionTexture.readCacheData. */
    public void loadCacheTextures(MapProcessor processor, Object biomeRegistry, boolean metadataOnly, boolean[][] tilesRead,
                                  int highlightsHash, boolean[] highlightsChanged, boolean[] outdated, int attempt,
                                  Object oldFormatSupport) throws IOException {
        byte[] colors = new byte[64 * 64 * 4];
        byte[] heights = new byte[64 * 64 * 2];
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(cacheFile)))) {
            for (int tile = 0; tile < TILES * TILES; tile++) {
                newChunk(tile).getLeafTexture().readCacheData(1, 1, input, colors, heights, this, processor, tile % TILES, tile / TILES, false);
                tilesRead[tile % TILES][tile / TILES] = true;
            }
        }
    }

    public void deleteBuffers() {
        for (MapTileChunk[] column : chunks) Arrays.fill(column, null);
    }

    public MapTileChunk getChunk(int x, int z) {
        return chunks[x][z];
    }

    public int getLoadState() {
        return loadState;
    }

    public int getCaveLayer() {
        return caveLayer;
    }

    public String getWorldId() {
        return worldId;
    }

    public String getDimId() {
        return dimId;
    }

    public String getMwId() {
        return mwId;
    }

    public Object getDim() {
        return dim;
    }

    public int getRegionX() {
        return regionX;
    }

    public int getRegionZ() {
        return regionZ;
    }

    public int getInitialVersion() {
        return initialVersion;
    }

    public boolean isNormalMapData() {
        return normalMapData;
    }

    public Object getBiomeRegistry() {
        return biomeRegistry;
    }

    public int getTargetHighlightsHash() {
        return 0;
    }

    public boolean reloadHasBeenRequested() {
        return reloadRequested;
    }

    public void setReloadHasBeenRequested(boolean requested) {
        reloadRequested = requested;
    }

    public boolean recacheHasBeenRequested() {
        return false;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void requestRefresh(MapProcessor processor) {
        refreshing = true;
    }

    public boolean canRequestReload_unsynced() {
        return !reloadRequested && !refreshing;
    }

    public boolean hasHadTerrain() {
        return hasHadTerrain;
    }

    public void setHasHadTerrain() {
        hasHadTerrain = true;
    }

    public File getCacheFile() {
        return cacheFile;
    }

    public void setCacheFile(File cacheFile) {
        this.cacheFile = cacheFile;
    }

    public File findCacheFile(MapSaveLoad saveLoad) {
        return saveLoad.getCacheFile(this);
    }
}
