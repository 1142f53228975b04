package net.minecraft.client.player;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.maps.MapId;

/** Stand-in for Minecraft's local player: a position and two hands; map 0 in the main hand at start. */
public class LocalPlayer {
    public double x;
    public double z;
    public ItemStack mainHand = new ItemStack(new MapId(0));
    public ItemStack offhand = ItemStack.EMPTY;

    public double getX() {
        return x;
    }

    public double getZ() {
        return z;
    }

    public ItemStack getMainHandItem() {
        return mainHand;
    }

    public ItemStack getOffhandItem() {
        return offhand;
    }
}
