package xaero.map;

/** Stand-in for Xaero's session: one while a level is joined. */
public class WorldMapSession {
    public static WorldMapSession current;
    private final MapProcessor processor;

    public WorldMapSession(MapProcessor processor) {
        this.processor = processor;
    }

    public static WorldMapSession getCurrentSession() {
        return current;
    }

    public boolean isUsable() {
        return true;
    }

    public MapProcessor getMapProcessor() {
        return processor;
    }
}
