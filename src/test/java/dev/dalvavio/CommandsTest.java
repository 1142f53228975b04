package dev.dalvavio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandsTest {
    private static final String FEEDBACK = "[CHAT] [Map Art Optimizer] ";
    private static final String ERROR = "[CHAT ERROR] [Map Art Optimizer] ";

    @Test
    void bindAndCornerBindTheFramedMapAndSaveOneBinding(@TempDir Path dir) throws Exception {
        String output = GameConsole.run(dir, "tick 1", "look 1", "/xmapframe bind 0 0", "/xmapframe corner 100 200", "/xmapframe status");
        assertTrue(output.contains(FEEDBACK + "已绑定地图 #1：左上角 (-128, -128)，范围 256×256 方块。"), output);
        assertTrue(output.contains(FEEDBACK + "地图 #1，左上角 (100, 200)；高清覆盖 0.0%。"), output);
        String file = Files.readString(dir.resolve("config/xaero-map-frames.json"));
        assertEquals(2, file.split("\"mapId\": 1,").length, file);
        assertTrue(file.contains("\"minX\": 100,\n      \"minZ\": 200,"), file);
    }

    @Test
    void hereUsesTheVanillaGridAndTargetsFallBackToTheHands(@TempDir Path dir) throws Exception {
        String output = GameConsole.run(dir, "tick 1", "tp 300 -50", "/xmapframe here", "hold main none", "hold off 2",
                "/xmapframe bind 0 0", "hold off none", "/xmapframe bind 0 0");
        assertTrue(output.contains(FEEDBACK + "已绑定地图 #0：左上角 (192, -64)，范围 128×128 方块。"), output);
        assertTrue(output.contains(FEEDBACK + "已绑定地图 #2：左上角 (-256, -256)，范围 512×512 方块。"), output);
        assertTrue(output.contains(ERROR + "请对准装有地图的展示框，或把地图拿在手上。"), output);
    }

    @Test
    void unbindRewritesTheFileThenFindsNoBinding(@TempDir Path dir) throws Exception {
        String output = GameConsole.run(dir, "tick 1", "/xmapframe bind 0 0", "/xmapframe unbind", "/xmapframe unbind");
        assertTrue(output.contains(FEEDBACK + "已取消绑定，恢复原版地图显示。\n" + FEEDBACK + "这张地图没有本地绑定。"), output);
        assertFalse(Files.readString(dir.resolve("config/xaero-map-frames.json")).contains("mapId"));
    }

    @Test
    void argumentsOutOfBoundsAreRefused(@TempDir Path dir) throws Exception {
        String output = GameConsole.run(dir, "tick 1", "/xmapframe bind 30000000 0", "/xmapframe bind 0 abc", "look 4", "/xmapframe corner 29999000 0");
        assertTrue(output.contains("[CHAT ERROR] Integer must not be more than 29999000, found 30000000 at position 15"), output);
        assertTrue(output.contains("[CHAT ERROR] Expected integer at position 17"), output);
        assertTrue(output.contains(ERROR + "地图范围超出了支持的世界坐标。"), output);
        assertFalse(Files.exists(dir.resolve("config/xaero-map-frames.json")));
    }

    @Test
    void bindingsOutliveARestartAndAnUnreadableFileDisablesTheMod(@TempDir Path dir) throws Exception {
        GameConsole.run(dir, "tick 1", "/xmapframe bind 0 0");
        assertTrue(GameConsole.run(dir, "tick 1", "/xmapframe status").contains(FEEDBACK + "地图 #0，左上角 (-64, -64)"));
        Path file = dir.resolve("config/xaero-map-frames.json");
        for (String content : List.of("{\"format\":2,\"bindings\":[]}", "{\"format\":1,")) {
            Files.writeString(file, content);
            String output = GameConsole.run(dir, "tick 1", "/xmapframe bind 0 0");
            assertTrue(output.contains("disabled because its bindings could not be read"), output);
            assertTrue(output.contains(ERROR + "Xaero 地图尚未就绪，或本地绑定配置无法读取。"), output);
            assertEquals(content, Files.readString(file));
        }
    }
}
