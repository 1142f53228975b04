package dev.dalvavio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalvavio.BindingStore.Binding;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BindingStoreTest {
    @Test
    void validBindingsHaveAVanillaSizeAndStayInsideTheWorld() {
        for (int size : new int[] {128, 256, 512, 1024, 2048}) assertTrue(new Binding("w", 0, 0, 0, size).valid());
        assertFalse(new Binding("w", 0, 0, 0, 4096).valid());
        assertTrue(new Binding("w", 0, -30_000_000, 29_997_952, 2048).valid());
        assertFalse(new Binding("w", 0, -30_000_001, 0, 128).valid());
        assertFalse(new Binding("w", 0, 29_999_000, 0, 2048).valid());
        assertFalse(new Binding("w", 0, 0, Integer.MAX_VALUE, 128).valid());
        assertFalse(new Binding(" ", 0, 0, 0, 128).valid());
        assertFalse(new Binding("w", -1, 0, 0, 128).valid());
    }

    @Test
    void loadRefusesOtherFormatsAndInvalidEntriesAndKeepsTheFile(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("bindings.json");
        for (String content : List.of("", "{\"format\":2,\"bindings\":[]}", "{\"format\":1,\"bindings\":[null]}",
                "{\"format\":1,\"bindings\":[{\"world\":\"w\",\"mapId\":1,\"minX\":0,\"minZ\":0,\"size\":100}]}", "[1,")) {
            Files.writeString(file, content);
            assertThrows(IOException.class, () -> new BindingStore(file), content);
            assertEquals(content, Files.readString(file));
        }
    }

    @Test
    void putReplacesTheSameWorldAndMapIdAndKeepsOtherWorlds(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("config/bindings.json");
        BindingStore store = new BindingStore(file);
        store.put(new Binding("a", 1, 0, 0, 128));
        store.put(new Binding("a", 1, 64, 64, 128));
        store.put(new Binding("b", 1, 0, 0, 256));
        assertThrows(IllegalArgumentException.class, () -> store.put(new Binding("a", 2, 0, 0, 100)));
        BindingStore reloaded = new BindingStore(file);
        assertEquals(new Binding("a", 1, 64, 64, 128), reloaded.find("a", 1));
        assertEquals(new Binding("b", 1, 0, 0, 256), reloaded.find("b", 1));
        assertNull(reloaded.find("a", 2));
        assertTrue(reloaded.remove("a", 1));
        assertNull(new BindingStore(file).find("a", 1));
    }

    @Test
    void removingAMissingBindingWritesNothing(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("bindings.json");
        assertFalse(new BindingStore(file).remove("a", 1));
        assertFalse(Files.exists(file));
    }
}
