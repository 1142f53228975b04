/*
 * Builds a top-down ARGB image of a block area from the Xaero world map's surface layer, using an
 * access-ordered cache of 64×64 tiles. Tiles enter the cache through remember, which runs from the
 * mixin hooks after a tile is read from cache or its buffers are rebuilt, and which capture also
 * calls for loaded chunks it meets. capture must run on the client thread. It copies cached tiles
 * into the snapshot and, when tiles are missing, queues at most one region load, cache read or
 * refresh per call, throttled globally and per region. All cache and throttle state is static and
 * guarded by CACHE_LOCK, and clear resets it along with the recorded failure.
 */
package dev.dalvavio.xaero;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xaero.map.MapProcessor;
import xaero.map.WorldMap;
import xaero.map.WorldMapSession;
import xaero.map.region.MapRegion;
import xaero.map.region.MapTileChunk;
import xaero.map.region.texture.LeafRegionTexture;
import xaero.map.task.MapRunnerTask;

public final class XaeroBridge {
    /**
     * argb is row-major, size×size, with pixel (x, z) at index (z - minZ) * size + (x - minX).
     * knownPixels counts entries with nonzero alpha; an unknown pixel stays 0.
     */
    public record Snapshot(int size, int[] argb, int knownPixels) {
    }

    private static final Logger LOGGER = LoggerFactory.getLogger("map-art-optimizer");
    /**
     * Passed wherever Xaero expects a cave layer; remember drops textures from regions on any
     * other layer.
     */
    private static final int SURFACE = Integer.MAX_VALUE;
    private static final int TILE_SIDE = 64;
    private static final int TILE_PIXELS = TILE_SIDE * TILE_SIDE;
    /**
     * Each tile holds 4096 ints (16 KiB), so a full cache holds about 32 MiB.
     */
    private static final int MAX_CACHED_TILES = 2_048;
    /**
     * Global spacing between any two load requests: 0.5 s.
     */
    private static final long REQUEST_INTERVAL_NANOS = 500_000_000L;
    /**
     * The same region is not requested again within 10 s.
     */
    private static final long REGION_RETRY_NANOS = 10_000_000_000L;

    private static final Object CACHE_LOCK = new Object();
    /**
     * Access order is true, so every get or put moves the entry to the end and trim evicts the
     * least recently used tile first.
     */
    private static final LinkedHashMap<TileKey, int[]> TILES = new LinkedHashMap<>(128, 0.75F, true);
    private static final LinkedHashMap<RegionKey, Long> LOAD_REQUESTS = new LinkedHashMap<>(32, 0.75F, true);
    /**
     * Only the first failure is kept, until clear. It is volatile so lastFailure can read it
     * without the lock.
     */
    private static volatile String failure;
    /**
     * Both fields are read and written only under CACHE_LOCK. pendingCacheReads caps concurrent
     * detached cache reads at 2.
     */
    private static long nextLoadRequest;
    private static int pendingCacheReads;

    private XaeroBridge() {
    }

    /**
     * Returns the current map world's composite key, or null when no usable map world exists or
     * Xaero throws.
     */
    public static String worldKey() {
        try {
            MapProcessor processor = currentProcessor();
            return processor == null ? null : processorKey(processor);
        } catch (RuntimeException | LinkageError error) {
            reportFailure(error);
            return null;
        }
    }

    public static Snapshot capture(int minX, int minZ, int size) {
        // The 2048 cap keeps size * size (at most 4,194,304) within int range.
        if (size < 1 || size > 2_048) {
            throw new IllegalArgumentException("Map capture size must be between 1 and 2048");
        }
        int[] pixels = new int[size * size];
        // Rejects areas whose last block would overflow int; for example, minX = Integer.MAX_VALUE
        // with size 2 would wrap maxX to a negative value.
        if ((long) minX + size - 1 > Integer.MAX_VALUE || (long) minZ + size - 1 > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Map capture exceeds the coordinate range");
        }
        try {
            // This IllegalStateException is a RuntimeException, so the catch below records it and
            // returns an empty snapshot rather than throwing.
            if (!Minecraft.getInstance().isSameThread()) {
                throw new IllegalStateException("Xaero map capture must run on the Minecraft client thread");
            }
            MapProcessor processor = currentProcessor();
            String world = processor == null ? null : processorKey(processor);
            // Before region detection completes, an all-zero snapshot is returned and no load is
            // requested.
            if (world == null || !processor.getMapSaveLoad().isRegionDetectionComplete()) {
                return new Snapshot(size, pixels, 0);
            }

            int maxX = minX + size - 1;
            int maxZ = minZ + size - 1;
            // Memoizes each region lookup, including null results, so a region spanning many tiles
            // is queried once per call.
            Map<RegionKey, MapRegion> regions = new LinkedHashMap<>();
            int known = 0;
            MapRegion requestCandidate = null;
            // Tiles are 64x64 blocks; a region holds 8x8 tiles.
            for (int tileZ = minZ >> 6; tileZ <= maxZ >> 6; tileZ++) {
                for (int tileX = minX >> 6; tileX <= maxX >> 6; tileX++) {
                    TileKey tileKey = new TileKey(world, tileX, tileZ);
                    int[] tile = cachedTile(tileKey);
                    RegionKey regionKey = new RegionKey(world, tileX >> 3, tileZ >> 3);
                    if (tile == null) {
                        MapRegion region;
                        if (regions.containsKey(regionKey)) {
                            region = regions.get(regionKey);
                        } else {
                            boolean exists = processor.regionExists(SURFACE, regionKey.x(), regionKey.z());
                            region = processor.getLeafMapRegion(SURFACE, regionKey.x(), regionKey.z(), exists);
                            // A region belonging to another world, dimension or multiworld is
                            // treated as absent.
                            if (region != null && !world.equals(regionKey(region))) {
                                region = null;
                            }
                            regions.put(regionKey, region);
                        }
                        if (region != null) {
                            synchronized (region) {
                                MapTileChunk chunk = region.getChunk(tileX & 7, tileZ & 7);
                                // The chunk's texture is copied into the cache only when region
                                // and chunk both report load state 2 or higher and no buffer
                                // update is pending. Otherwise the tile stays missing on this
                                // call.
                                if (chunk != null && region.getLoadState() >= 2
                                        && chunk.getLoadState() >= 2
                                        && !chunk.getToUpdateBuffers()) {
                                    remember(chunk.getLeafTexture());
                                }
                                // Only the first requestable region met in scan order is kept, so
                                // one capture issues at most one request.
                                if (requestCandidate == null && canRequest(region, regionKey)) {
                                    requestCandidate = region;
                                }
                            }
                            // Re-reads the cache, which the remember call above may just have
                            // filled.
                            tile = cachedTile(tileKey);
                        }
                    }
                    if (tile == null) {
                        continue;
                    }

                    int blockX = tileX << 6;
                    int blockZ = tileZ << 6;
                    int left = Math.max(minX, blockX);
                    int top = Math.max(minZ, blockZ);
                    // The long arithmetic avoids overflow when blockX is near Integer.MAX_VALUE.
                    // For example, minX = 100 and size = 50 over tileX = 1 (blocks 64..127) gives
                    // left 100, right 127, length 28 and source column 36.
                    int right = (int) Math.min(maxX, (long) blockX + TILE_SIDE - 1);
                    int bottom = (int) Math.min(maxZ, (long) blockZ + TILE_SIDE - 1);
                    for (int row = 0; row <= bottom - top; row++) {
                        int z = top + row;
                        int source = (z - blockZ) * TILE_SIDE + left - blockX;
                        int target = (z - minZ) * size + left - minX;
                        int length = right - left + 1;
                        System.arraycopy(tile, source, pixels, target, length);
                        for (int x = 0; x < length; x++) {
                            // Only pixels written by remember carry alpha 0xFF. Skipped pixels are
                            // 0 and so are not counted.
                            if ((tile[source + x] >>> 24) != 0) {
                                known++;
                            }
                        }
                    }
                }
            }
            // Discard the result if the map world changed while capturing.
            if (!world.equals(processorKey(processor))) {
                return new Snapshot(size, new int[pixels.length], 0);
            }
            if (requestCandidate != null) {
                queueLoad(processor, requestCandidate);
            }
            return new Snapshot(size, pixels, known);
        } catch (RuntimeException | LinkageError error) {
            reportFailure(error);
            // Allocates a fresh zero array because pixels may already be partly filled.
            return new Snapshot(size, new int[pixels.length], 0);
        }
    }

    /**
     * Copies one tile's color buffer into the cache keyed by its region's world key and chunk
     * coordinates, silently ignoring null textures, other layers and buffers shorter than 4096
     * ints.
     */
    public static void remember(LeafRegionTexture texture) {
        try {
            if (texture == null) {
                return;
            }
            MapTileChunk chunk = texture.getTileChunk();
            MapRegion region = chunk.getInRegion();
            if (region.getCaveLayer() != SURFACE) {
                return;
            }
            ByteBuffer source = texture.getDirectColorBuffer();
            if (source == null || source.limit() < TILE_PIXELS * 4) {
                return;
            }
            // ByteBuffer.duplicate always resets byte order to big-endian, so the source order is
            // restored explicitly. The duplicate also keeps the source's position untouched.
            ByteBuffer buffer = source.duplicate().order(source.order());
            int[] argb = new int[TILE_PIXELS];
            for (int z = 0; z < TILE_SIDE; z++) {
                for (int x = 0; x < TILE_SIDE; x++) {
                    int index = z * TILE_SIDE + x;
                    // Pixels whose height is 32767 are skipped and stay 0, so capture treats them
                    // as unknown.
                    if (texture.getHeight(x, z) == 32767) {
                        continue;
                    }
                    argb[index] = toArgb(buffer.getInt(index * 4));
                }
            }
            // Using the region's own ids rather than the current world means tiles read from a
            // detached region land under the same key as the live one.
            TileKey key = new TileKey(regionKey(region), chunk.getX(), chunk.getZ());
            synchronized (CACHE_LOCK) {
                TILES.put(key, argb);
                trim(TILES, MAX_CACHED_TILES);
            }
        } catch (RuntimeException | LinkageError error) {
            reportFailure(error);
        }
    }

    public static String lastFailure() {
        return failure;
    }

    /**
     * Resetting nextLoadRequest to 0 lets the next capture request immediately. pendingCacheReads
     * is not reset because running tasks still decrement it.
     */
    public static void clear() {
        synchronized (CACHE_LOCK) {
            TILES.clear();
            LOAD_REQUESTS.clear();
            nextLoadRequest = 0L;
        }
        failure = null;
    }

    private static MapProcessor currentProcessor() {
        WorldMapSession session = WorldMapSession.getCurrentSession();
        if (session == null || !session.isUsable()) {
            return null;
        }
        MapProcessor processor = session.getMapProcessor();
        // Returns null unless the session and processor exist and the map world is usable, not
        // awaiting an update and not finalizing.
        return processor == null || !processor.isMapWorldUsable() || processor.isWaitingForWorldUpdate()
                || processor.isFinalizing() ? null : processor;
    }

    private static String processorKey(MapProcessor processor) {
        // Repeats the usability checks because capture calls this again after its scan to detect a
        // world change.
        if (!processor.isMapWorldUsable() || processor.isWaitingForWorldUpdate()) {
            return null;
        }
        String world = processor.getCurrentWorldId();
        String dimension = processor.getCurrentDimId();
        String multiworld = processor.getCurrentMWId();
        return world == null || dimension == null || multiworld == null
                ? null
                : key(world, dimension, multiworld);
    }

    private static String regionKey(MapRegion region) {
        return key(region.getWorldId(), region.getDimId(), region.getMwId());
    }

    private static String key(String world, String dimension, String multiworld) {
        // Example: components "ab" and "c" become "2:ab1:c".
        return component(world) + component(dimension) + component(multiworld);
    }

    // Length-prefixed so that different id combinations cannot produce the same key.
    private static String component(String value) {
        // A null id gives "-1:", which no real length prefix can produce.
        return value == null ? "-1:" : value.length() + ":" + value;
    }

    private static int[] cachedTile(TileKey key) {
        synchronized (CACHE_LOCK) {
            return TILES.get(key);
        }
    }

    // Converts a color stored with red, green and blue in the upper three bytes to opaque ARGB.
    private static int toArgb(int color) {
        // Red comes from bits 8–15, green from 16–23 and blue from 24–31. For example, 0x302010FF
        // becomes 0xFF102030.
        int red = color >>> 8 & 255;
        int green = color >>> 16 & 255;
        int blue = color >>> 24 & 255;
        return 0xFF000000 | red << 16 | green << 8 | blue;
    }

    private static boolean canRequest(MapRegion region, RegionKey key) {
        // A region at load state 3 with no reload, recache or refresh pending can only be served
        // from its cache file. Any other region must allow a reload to be requested.
        boolean cachedOnly = region.getLoadState() == 3
                && !region.reloadHasBeenRequested()
                && !region.recacheHasBeenRequested()
                && !region.isRefreshing();
        if (!region.hasHadTerrain() || !(cachedOnly || region.canRequestReload_unsynced())) {
            return false;
        }
        long now = System.nanoTime();
        synchronized (CACHE_LOCK) {
            Long previous = LOAD_REQUESTS.get(key);
            // Both throttles must pass: the global 0.5 s spacing and the 10 s per-region retry.
            return now >= nextLoadRequest
                    && (previous == null || now - previous >= REGION_RETRY_NANOS);
        }
    }

    private static void queueLoad(MapProcessor processor, MapRegion region) {
        // Rechecks canRequest under the region lock because the region or the throttles may have
        // changed since the scan. It also backs off when Xaero already has 2 or more regions
        // queued to load.
        synchronized (region) {
            RegionKey key = new RegionKey(regionKey(region), region.getRegionX(), region.getRegionZ());
            if (!canRequest(region, key) || processor.getMapSaveLoad().getSizeOfToLoad() >= 2) {
                return;
            }
            if (region.getLoadState() == 3) {
                synchronized (CACHE_LOCK) {
                    if (pendingCacheReads >= 2) {
                        return;
                    }
                    pendingCacheReads++;
                }
                WorldMap.mapRunner.addTask(new MapRunnerTask() {
                    @Override
                    public void run(MapProcessor activeProcessor) {
                        try {
                            // The task may run after a world switch, so it reads only if the
                            // runner's processor is the same object and the region's world is
                            // still current.
                            if (activeProcessor == processor && key.world().equals(processorKey(processor))) {
                                readDetachedCache(processor, region);
                            }
                        } catch (IOException | RuntimeException | LinkageError error) {
                            reportFailure(error);
                        } finally {
                            // The decrement is in finally so a failed or skipped read still frees
                            // its slot.
                            synchronized (CACHE_LOCK) {
                                pendingCacheReads--;
                            }
                        }
                    }
                });
                // The cache-read branch always starts the throttle, since queuing the task is
                // itself the request.
                markRequested(key);
            } else if (region.getLoadState() == 2) {
                region.requestRefresh(processor);
            } else {
                processor.getMapSaveLoad().requestLoad(region, "Map Art Optimizer", false);
            }
            // The refresh and load branches start the throttle only when the region afterwards
            // reports a reload requested or a refresh in progress.
            if (region.reloadHasBeenRequested() || region.isRefreshing()) {
                markRequested(key);
            }
        }
    }

    // Loads the region's cache file into a throwaway region so its tiles get captured without touching the live one.
    private static void readDetachedCache(MapProcessor processor, MapRegion source) throws IOException {
        File cacheFile = source.getCacheFile();
        if (cacheFile == null) {
            cacheFile = source.findCacheFile(processor.getMapSaveLoad());
        }
        // Without a cache file on disk there is nothing to read, and the request stays throttled
        // by markRequested.
        if (cacheFile == null || !cacheFile.isFile()) {
            return;
        }
        MapRegion detached = new MapRegion(source.getWorldId(), source.getDimId(), source.getMwId(),
                source.getDim(), source.getRegionX(), source.getRegionZ(), SURFACE,
                source.getInitialVersion(), source.isNormalMapData(), source.getBiomeRegistry());
        // The detached region reuses the source's identifiers and coordinates, so tiles it yields
        // share the live region's cache keys.
        detached.setHasHadTerrain();
        detached.setCacheFile(cacheFile);
        try {
            detached.loadCacheTextures(processor, source.getBiomeRegistry(), false, new boolean[8][8],
                    source.getTargetHighlightsHash(), new boolean[] { false }, new boolean[] { false }, 0,
                    WorldMap.oldFormatSupport);
        } finally {
            // Buffers are deleted in finally so the throwaway region releases them even when
            // loading throws.
            detached.deleteBuffers();
        }
    }

    private static void markRequested(RegionKey key) {
        synchronized (CACHE_LOCK) {
            long now = System.nanoTime();
            // Starts the 0.5 s global gap and records this region's time for the 10 s retry check.
            // At most 128 request times are kept.
            nextLoadRequest = now + REQUEST_INTERVAL_NANOS;
            LOAD_REQUESTS.put(key, now);
            trim(LOAD_REQUESTS, 128);
        }
    }

    // Evicts least recently used entries until the cache fits.
    private static <K, V> void trim(LinkedHashMap<K, V> cache, int maximum) {
        // Callers trim right after a single put, so this loop normally removes one entry.
        while (cache.size() > maximum) {
            Iterator<Map.Entry<K, V>> iterator = cache.entrySet().iterator();
            iterator.next();
            iterator.remove();
        }
    }

    private static void reportFailure(Throwable error) {
        String message = error.getClass().getSimpleName() + ": " + error.getMessage();
        // Double-checked under the lock so concurrent failures log only one warning. Later
        // failures are dropped until clear.
        if (failure == null) {
            synchronized (CACHE_LOCK) {
                if (failure == null) {
                    failure = message;
                    LOGGER.warn("Xaero map capture is unavailable; keeping the vanilla map. {}", message);
                }
            }
        }
    }

    /**
     * The world string keeps tiles from different worlds, dimensions or multiworlds with equal
     * coordinates apart.
     */
    private record TileKey(String world, int x, int z) {
    }

    /**
     * Coordinates are region indices, each covering 8×8 tiles (512×512 blocks).
     */
    private record RegionKey(String world, int x, int z) {
    }
}
