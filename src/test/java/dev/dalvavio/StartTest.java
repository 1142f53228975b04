package dev.dalvavio;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @Test
    void loaderAppliesMixinsAndStartsTheModWithItsCommands(@TempDir Path gameDir) throws Exception {
        String output = GameConsole.run(gameDir, "/xmapframe help", "/xmapframe nosuch");
        assertTrue(output.contains("Mixing MapRendererMixin from map-art-optimizer.mixins.json"), output);
        assertTrue(output.contains("Map Art Optimizer initialized for Minecraft 26.1.2 / Xaero 1.41.3"), output);
        assertTrue(output.contains("[CHAT] [Map Art Optimizer] /xmapframe bind <中心X> <中心Z>：绑定目标或手持地图\n"), output);
        assertTrue(output.contains("只读取当前 Xaero 地表地图实例。"), output);
        assertTrue(output.contains("[CHAT ERROR] Unknown or incomplete command at position 10: xmapframe <--[HERE]"), output);
    }
}
