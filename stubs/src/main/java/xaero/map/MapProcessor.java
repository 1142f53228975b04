package xaero.map;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import xaero.map.file.MapSaveLoad;
import xaero.map.region.MapRegion;

/**
 * Stand-in for Xaero's map processor over the scene's surface map: regions -3..2 exist, in the
 * state their quadrant gives (see MapRegion); the surface colour of block (x, z) is RGB
 * (x & 255, z & 255, (x ^ z) & 255) unless painted.
 */
public class MapProcessor {
    public static final int SURFACE = Integer.MAX_VALUE;
    private final MapSaveLoad saveLoad;
    private final Map<String, MapRegion> regions = new HashMap<>();
    private final Map<String, Integer> paint = new HashMap<>();
    private String dimension = "overworld";

    public MapProcessor(Path cacheDir) {
        saveLoad = new MapSaveLoad(cacheDir.toFile());
    }

    public MapSaveLoad getMapSaveLoad() {
        return saveLoad;
    }

    public boolean regionExists(int caveLayer, int x, int z) {
        return caveLayer == SURFACE && x >= -3 && x <= 2 && z >= -3 && z <= 2;
    }

    public MapRegion getLeafMapRegion(int caveLayer, int x, int z, boolean create) {
        if (!create || !regionExists(caveLayer, x, z)) return regions.get(x + "," + z);
        return regions.computeIfAbsent(x + "," + z, key -> {
            MapRegion region = new MapRegion(getCurrentWorldId(), dimension, getCurrentMWId(), null, x, z, SURFACE, 1, true, null);
            try {
                region.openInScene(this);
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
            return region;
        });
    }

    public boolean isMapWorldUsable() {
        return true;
    }

    public boolean isWaitingForWorldUpdate() {
        return false;
    }

    public boolean isFinalizing() {
        return false;
    }

    public String getCurrentWorldId() {
        return "Singleplayer_Scene";
    }

    public String getCurrentDimId() {
        return dimension;
    }

    public String getCurrentMWId() {
        return "mw$default";
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
        regions.clear();
    }

    public int surfaceColor(int x, int z) {
        return paint.getOrDefault(x + "," + z, (x & 255) << 16 | (z & 255) << 8 | (x ^ z) & 255);
    }

    /** A loaded region rebuilds the painted tile on the next tick. */
    public void paint(int x, int z, int rgb) {
        paint.put(x + "," + z, rgb);
        MapRegion region = regions.get((x >> 9) + "," + (z >> 9));
        if (region != null && region.getLoadState() == 2) {
            region.getChunk(x >> 6 & 7, z >> 6 & 7).setToUpdateBuffers(true);
            region.requestRefresh(this);
        }
    }

    /** Xaero's work of one client tick: one queued region load, then the requested refreshes. */
    public void tick() {
        saveLoad.loadNext(this);
        for (MapRegion region : new ArrayList<>(regions.values())) if (region.isRefreshing()) region.refresh(this);
    }
}
