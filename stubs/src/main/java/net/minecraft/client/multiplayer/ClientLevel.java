package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/**
 * Stand-in for Minecraft's client level, holding the scene: a wall of item frames with maps 0-9,
 * map N of scale min(N, 4), its vanilla picture filled with packed colour 4 * (N + 1) + 2.
 */
public class ClientLevel {
    private final Map<Integer, MapItemSavedData> maps = new HashMap<>();
    public final List<ItemFrame> frames = new ArrayList<>();

    public ClientLevel() {
        for (int id = 0; id < 10; id++) {
            MapItemSavedData data = new MapItemSavedData((byte) Math.min(id, 4));
            Arrays.fill(data.colors, (byte) (4 * (id + 1) + 2));
            maps.put(id, data);
            frames.add(new ItemFrame(new ItemStack(new MapId(id))));
        }
    }

    public MapItemSavedData getMapData(MapId id) {
        return maps.get(id.id());
    }
}
