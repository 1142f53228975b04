package xaero.map;

/** Stand-in for Xaero's World Map 1.41.3 mod class: its map runner. */
public final class WorldMap {
    public static final MapRunner mapRunner = new MapRunner();
    public static final Object oldFormatSupport = null;
}
