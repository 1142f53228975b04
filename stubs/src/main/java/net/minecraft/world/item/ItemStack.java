package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.level.saveddata.maps.MapId;

/** Stand-in for Minecraft's item stack: empty, or a filled map with its map id component. */
public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null);
    private final MapId mapId;

    public ItemStack(MapId mapId) {
        this.mapId = mapId;
    }

    public MapId get(Object component) {
        return component == DataComponents.MAP_ID ? mapId : null;
    }
}
