package dev.dalvavio.xaero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xaero.map.MapProcessor;
import xaero.map.WorldMapSession;
import xaero.map.region.MapRegion;

class XaeroBridgeTest {
    @Test
    void worldChangeDuringCaptureGivesABlankSnapshot(@TempDir Path dir) {
        new Minecraft(dir);
        WorldMapSession.current = new WorldMapSession(new MapProcessor(dir));
        assertEquals(128 * 128, XaeroBridge.capture(0, 0, 128).knownPixels());
        XaeroBridge.clear();
        WorldMapSession.current = new WorldMapSession(new MapProcessor(dir) {
            @Override
            public MapRegion getLeafMapRegion(int caveLayer, int x, int z, boolean create) {
                MapRegion region = super.getLeafMapRegion(caveLayer, x, z, create);
                setDimension("the_nether");
                return region;
            }
        });
        XaeroBridge.Snapshot snapshot = XaeroBridge.capture(0, 0, 128);
        assertEquals(0, snapshot.knownPixels());
        assertTrue(Arrays.stream(snapshot.argb()).allMatch(pixel -> pixel == 0));
    }
}
