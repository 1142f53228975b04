package net.minecraft.world.entity.decoration;

import net.minecraft.client.renderer.state.MapRenderState;
import net.minecraft.world.item.ItemStack;

/** Stand-in for Minecraft's item frame, with the render state of the map drawn in it. */
public class ItemFrame {
    private final ItemStack item;
    public final MapRenderState mapRenderState = new MapRenderState();

    public ItemFrame(ItemStack item) {
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }
}
