package xaero.map.file;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;

import xaero.map.MapProcessor;
import xaero.map.region.MapRegion;

/** Stand-in for Xaero's save/load: the queue of regions to load and where cache files live. */
public class MapSaveLoad {
    private final File cacheDir;
    private final Queue<MapRegion> toLoad = new ArrayDeque<>();

    public MapSaveLoad(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    public boolean isRegionDetectionComplete() {
        return true;
    }

    public int getSizeOfToLoad() {
        return toLoad.size();
    }

    public void requestLoad(MapRegion region, String reason, boolean prioritize) {
        region.setReloadHasBeenRequested(true);
        toLoad.add(region);
    }

    public void loadNext(MapProcessor processor) {
        MapRegion region = toLoad.poll();
        if (region != null) region.load(processor);
    }

    /** One file a region, named by its world, dimension and coordinates. */
    public File getCacheFile(MapRegion region) {
        return new File(cacheDir, region.getWorldId() + "_" + region.getDimId() + "_" + region.getRegionX() + "_" + region.getRegionZ() + ".cache");
    }
}
