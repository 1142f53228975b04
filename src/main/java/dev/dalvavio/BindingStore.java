/*
 * Persists map bindings, each tying a map id in one world key to a square block region, as a
 * pretty-printed JSON file. The constructor loads and validates the whole file or throws, and a
 * missing file gives an empty store. find scans the bindings in memory. put and remove build a
 * changed copy of the list and hand it to save, which writes a temporary file, moves it over the
 * target, and only then swaps the in-memory config. If a write fails, memory still matches the
 * last file that was written.
 */
package dev.dalvavio;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

final class BindingStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final Path path;
    /**
     * Starts as an empty config when no file exists; it is replaced only after every loaded entry
     * has passed validation.
     */
    private Config config = new Config();

    BindingStore(Path path) throws IOException {
        this.path = path;
        if (!Files.exists(path)) return;
        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            Config loaded = GSON.fromJson(reader, Config.class);
            // A null parse result, such as from an empty file, a missing bindings array or any
            // format other than 1 rejects the whole file.
            if (loaded == null || loaded.bindings == null || loaded.format != 1) throw new IOException("Unsupported or empty binding configuration");
            // One bad entry rejects the file rather than being dropped, so the file on disk is
            // never silently shrunk by a later save.
            for (Binding binding : loaded.bindings) if (binding == null || !binding.valid()) throw new IOException("Invalid map binding in configuration");
            this.config = loaded;
        } catch (RuntimeException error) {
            throw new IOException("Cannot parse map binding configuration", error);
        }
    }

    Binding find(String world, int mapId) {
        // Linear scan that returns the first match. put keeps one entry per world and map id pair,
        // but a loaded file is not deduplicated.
        for (Binding binding : config.bindings) if (binding.mapId() == mapId && binding.world().equals(world)) return binding;
        return null;
    }

    void put(Binding binding) throws IOException {
        if (!binding.valid()) throw new IllegalArgumentException("Invalid map binding");
        // Works on a copy so that config stays unchanged if save throws.
        List<Binding> replacement = new ArrayList<>(config.bindings);
        // Drops any older binding with the same world and map id, so a rebind replaces it and the
        // new entry goes to the end.
        replacement.removeIf(old -> old.mapId() == binding.mapId() && old.world().equals(binding.world()));
        replacement.add(binding);
        save(replacement);
    }

    boolean remove(String world, int mapId) throws IOException {
        List<Binding> replacement = new ArrayList<>(config.bindings);
        // removeIf reports whether anything matched; when nothing did, the disk write is skipped.
        if (!replacement.removeIf(old -> old.mapId() == mapId && old.world().equals(world))) return false;
        save(replacement);
        return true;
    }

    private void save(List<Binding> replacement) throws IOException {
        Config next = new Config();
        next.bindings = replacement;
        Files.createDirectories(path.getParent());
        // Created in the target's own directory so the following move stays on one filesystem.
        Path temporary = Files.createTempFile(path.getParent(), "xaero-map-frames-", ".tmp");
        try {
            Files.writeString(temporary, GSON.toJson(next), StandardCharsets.UTF_8);
            try {
                // An atomic replace is preferred; where the filesystem refuses it, a plain
                // replacing move is used instead.
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
            }
            // Memory is updated only after the file is in place.
            config = next;
        } finally {
            // After a successful move the temporary file is gone, so this only removes a leftover
            // from a failed write or move.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * minX and minZ are the north-west corner, and size is the side length in blocks.
     */
    record Binding(String world, int mapId, int minX, int minZ, int size) {
        boolean valid() {
            // The allowed sizes are 128 << scale for scales 0 to 4. The bounds are summed as longs
            // so minX + size cannot overflow; for example, minX 29_999_000 with size 2048 gives
            // 30_001_048, which is rejected.
            return world != null && !world.isBlank() && mapId >= 0 &&
                    (size == 128 || size == 256 || size == 512 || size == 1024 || size == 2048) &&
                    minX >= -30_000_000 && minZ >= -30_000_000 &&
                    (long) minX + size <= 30_000_000L && (long) minZ + size <= 30_000_000L;
        }
    }

    private static final class Config {
        int format = 1;
        List<Binding> bindings = new ArrayList<>();
    }
}
