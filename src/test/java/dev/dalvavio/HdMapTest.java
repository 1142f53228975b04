package dev.dalvavio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HdMapTest {
    private static final String FEEDBACK = "[CHAT] [Map Art Optimizer] ";
    private static final String HD_MAP_1 = "frame 1: map_art_optimizer:map/1 256x256 ";

    @Test
    void boundFrameIsDrawnInHdAndTheHeldMapStaysVanilla(@TempDir Path dir) throws Exception {
        Path png = dir.resolve("out.png");
        String output = GameConsole.run(dir, "look 1", "tick 1", "/xmapframe corner 0 0", "tick 210", "frame 1 " + png, "hand",
                "/xmapframe off", "tick 1", "frame 1", "/xmapframe on", "tick 1", "frame 1",
                "/xmapframe refresh", "/xmapframe status", "tick 2", "frame 1", "/xmapframe unbind", "tick 1", "frame 1");
        List<String> frames = GameConsole.lines(output, "frame 1:");
        // Two later captures found the same pixels, so the texture was uploaded once only.
        assertEquals(HD_MAP_1 + "uploads 1 corners FF000000 FFFF00FF FF00FFFF FFFFFF00 centre FF808000", frames.get(0));
        assertTrue(Files.size(png) > 0);
        assertTrue(GameConsole.lines(output, "hand:").get(0).startsWith("hand: minecraft:map/0 128x128 "), output);
        assertTrue(frames.get(1).startsWith("frame 1: minecraft:map/1 128x128 "), output);
        assertTrue(frames.get(2).startsWith(HD_MAP_1), output);
        assertTrue(output.contains(FEEDBACK + "高清覆盖已关闭，展示原版地图。\n") && output.contains(FEEDBACK + "高清展示框地图已开启。\n"), output);
        assertTrue(output.contains(FEEDBACK + "已清理高清显示缓存，正在重新读取 Xaero 地表地图。\n" + FEEDBACK
                + "高清覆盖：开启；Xaero：就绪；已分配高清纹理：0.0 MiB"), output);
        assertTrue(frames.get(3).startsWith(HD_MAP_1), output);
        assertTrue(frames.get(4).startsWith("frame 1: minecraft:map/1 "), output);
    }

    @Test
    void captureReadsEveryKindOfRegionAndFollowsPaintedBlocks(@TempDir Path dir) throws Exception {
        String output = GameConsole.run(dir, "look 1", "tick 1", "/xmapframe corner -128 -128", "tick 200", "/xmapframe status",
                "frame 1", "paint 0 0 FF0000", "tick 110", "frame 1");
        assertTrue(output.contains(FEEDBACK + "地图 #1，左上角 (-128, -128)；高清覆盖 100.0%。"), output);
        List<String> frames = GameConsole.lines(output, "frame 1:");
        assertTrue(frames.get(0).startsWith(HD_MAP_1) && frames.get(0).endsWith("corners FF808000 FF7F80FF FF807FFF FF7F7F00 centre FF000000"), output);
        assertTrue(frames.get(1).endsWith("centre FFFF0000"), output);
    }

    @Test
    void pixelsXaeroDoesNotKnowTakeTheVanillaColour(@TempDir Path dir) throws Exception {
        String output = GameConsole.run(dir, "look 2", "tick 1", "/xmapframe corner 1400 0", "tick 25", "/xmapframe status", "frame 2");
        assertTrue(output.contains(FEEDBACK + "地图 #2，左上角 (1400, 0)；高清覆盖 26.6%。"), output);
        assertTrue(GameConsole.lines(output, "frame 2:").get(0).startsWith("frame 2: map_art_optimizer:map/2 512x512 uploads 1 corners FF780078 FF780EE0 "), output);
    }

    @Test
    void truncatedCacheFileIsReportedAndItsTilesStayVanilla(@TempDir Path dir) throws Exception {
        Path cache = Files.createDirectories(dir.resolve("xaero")).resolve("Singleplayer_Scene_overworld_-1_-1.cache");
        Files.write(cache, new byte[100]);
        String output = GameConsole.run(dir, "look 1", "tick 1", "/xmapframe corner -128 -128", "tick 120", "/xmapframe status", "frame 1");
        assertTrue(output.contains("[CHAT ERROR] [Map Art Optimizer] Xaero 读取诊断：EOFException"), output);
        assertTrue(output.contains("；高清覆盖 75.0%。"), output);
        assertTrue(GameConsole.lines(output, "frame 1:").get(0).endsWith("corners FF50B440 FF7F80FF FF807FFF FF7F7F00 centre FF000000"), output);
    }

    @Test
    void sixLargeMapsStayWithinTheTextureBudget(@TempDir Path dir) throws Exception {
        List<String> lines = new ArrayList<>(List.of("tick 1"));
        for (int map = 4; map <= 9; map++) lines.addAll(List.of("look " + map, "/xmapframe corner 0 0"));
        lines.addAll(List.of("tick 150", "/xmapframe status"));
        String output = GameConsole.run(dir, lines.toArray(String[]::new));
        assertTrue(output.contains("已分配高清纹理：64.0 MiB"), output);
    }

    @Test
    void anotherWorldOrLeavingReleasesTexturesAndBindingsStayWithTheirWorld(@TempDir Path dir) throws Exception {
        String output = GameConsole.run(dir, "look 1", "tick 1", "/xmapframe corner 0 0", "tick 5", "dim the_nether", "tick 2",
                "frame 1", "/xmapframe status", "dim overworld", "tick 25", "frame 1", "leave", "tick 1", "/xmapframe status");
        List<String> frames = GameConsole.lines(output, "frame 1:");
        assertTrue(frames.get(0).startsWith("frame 1: minecraft:map/1 "), output);
        assertTrue(output.contains("已分配高清纹理：0.0 MiB\n" + FEEDBACK + "地图 #1 未绑定，缩放等级 1。"), output);
        assertTrue(frames.get(1).startsWith(HD_MAP_1), output);
        assertTrue(output.contains(FEEDBACK + "高清覆盖：开启；Xaero：尚未就绪；已分配高清纹理：0.0 MiB"), output);
    }

    @Test
    void stoppingTheClientReleasesEveryTexture(@TempDir Path dir) throws Exception {
        String output = GameConsole.run(dir, "look 1", "tick 1", "/xmapframe corner 0 0", "tick 3", "/xmapframe status");
        assertTrue(output.contains("已分配高清纹理：0.3 MiB"), output);
        assertTrue(output.contains("Textures still registered: 0"), output);
    }
}
