package net.minecraft.client;

import java.nio.file.Path;

import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MapRenderer;
import net.minecraft.client.renderer.state.MapRenderState;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.phys.HitResult;

import xaero.map.MapProcessor;
import xaero.map.WorldMap;
import xaero.map.WorldMapSession;

/**
 * Stand-in for Minecraft 26.1.2's client: a level, a player, the crosshair and the textures; each
 * tick advances Xaero's stand-in, draws the frames in view and the held map, then ends the tick.
 */
public class Minecraft {
    private static Minecraft instance;
    public final Path gameDirectory;
    public ClientLevel level;
    public LocalPlayer player;
    public HitResult hitResult;
    public final MapRenderState heldMap = new MapRenderState();
    private final MapRenderer mapRenderer = new MapRenderer();
    private final TextureManager textureManager = new TextureManager();
    private final Thread gameThread = Thread.currentThread();

    public Minecraft(Path gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    public void joinLevel() {
        level = new ClientLevel();
        player = new LocalPlayer();
        hitResult = null;
        WorldMapSession.current = new WorldMapSession(new MapProcessor(gameDirectory.resolve("xaero")));
        ClientCommands.refreshCommands();
    }

    public void leaveLevel() {
        level = null;
        player = null;
        hitResult = null;
        WorldMapSession.current = null;
    }

    public void tick() {
        if (WorldMapSession.current != null) {
            MapProcessor processor = WorldMapSession.current.getMapProcessor();
            WorldMap.mapRunner.run(processor);
            processor.tick();
        }
        // Drawing happens inside tick here, whereas the real client draws item frames and the held
        // map while rendering, drawing the frames in view whatever the crosshair targets.
        if (level != null) {
            // Looking at the wall draws every frame on it.
            if (hitResult != null) for (ItemFrame frame : level.frames) draw(frame.getItem(), frame.mapRenderState, true);
            draw(player.getMainHandItem(), heldMap, false);
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    private void draw(ItemStack stack, MapRenderState state, boolean inFrame) {
        MapId id = stack.get(DataComponents.MAP_ID);
        MapItemSavedData data = id == null ? null : level.getMapData(id);
        if (data == null) return;
        mapRenderer.extractRenderState(id, data, state);
        mapRenderer.render(state, inFrame);
    }

    public void stop() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this);
        // The real client prints no such count when it stops.
        System.out.println("Textures still registered: " + textureManager.size());
    }
}
