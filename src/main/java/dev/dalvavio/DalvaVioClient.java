/*
 * Replaces the image of bound maps with high-resolution textures built from XaeroBridge snapshots.
 * textureFor is called with a map's id and data. It records the map as recently seen in TEXTURES
 * and returns a texture identifier once a texture exists. endTick counts ticks and resets all
 * textures when the world key changes. It evicts entries unseen for 1200 ticks, and at most once
 * every 20 ticks it captures and uploads one visible entry that is due. Total texture pixels are
 * capped by evicting the least recently seen textures. The /xmapframe commands add, remove and
 * report bindings through BindingStore and reset the caches.
 */
package dev.dalvavio;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import dev.dalvavio.xaero.XaeroBridge;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.phys.EntityHitResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DalvaVioClient implements ClientModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("map-art-optimizer");
    /**
     * 16,777,216 pixels is 4096×4096; at the 4 bytes per pixel that status assumes, this is 64
     * MiB.
     */
    private static final long MAX_TEXTURE_PIXELS = 16_777_216L;
    /**
     * Keyed only by map id; it is emptied whenever the world key changes, so ids from different
     * worlds never share an entry.
     */
    private static final Map<Integer, TextureEntry> TEXTURES = new HashMap<>();
    /**
     * Stays null if the configuration could not be read, and every feature checks for that and
     * stays inactive.
     */
    private static BindingStore bindings;
    private static String activeWorld;
    private static boolean enabled = true;
    /**
     * Incremented once per client tick; every delay below is measured in these ticks.
     */
    private static long tick;
    /**
     * Global throttle: no capture of any map happens before this tick.
     */
    private static long nextCaptureTick;

    @Override
    public void onInitializeClient() {
        try {
            // On failure bindings stays null, but registration continues so the commands can still
            // report the problem.
            bindings = new BindingStore(FabricLoader.getInstance().getConfigDir().resolve("xaero-map-frames.json"));
        } catch (IOException error) {
            LOGGER.error("Map Art Optimizer is disabled because its bindings could not be read; the file is preserved", error);
        }
        ClientTickEvents.END_CLIENT_TICK.register(DalvaVioClient::endTick);
        ClientLifecycleEvents.CLIENT_STOPPING.register(DalvaVioClient::releaseTextures);
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registry) -> dispatcher.register(
                ClientCommands.literal("xmapframe")
                        .executes(context -> help(context.getSource()))
                        .then(ClientCommands.literal("help").executes(context -> help(context.getSource())))
                        .then(ClientCommands.literal("bind").then(ClientCommands.argument("centerX", IntegerArgumentType.integer(-29_999_000, 29_999_000))
                                .then(ClientCommands.argument("centerZ", IntegerArgumentType.integer(-29_999_000, 29_999_000))
                                        .executes(context -> bind(context.getSource(),
                                                IntegerArgumentType.getInteger(context, "centerX"),
                                                IntegerArgumentType.getInteger(context, "centerZ"), false)))))
                        .then(ClientCommands.literal("corner").then(ClientCommands.argument("minX", IntegerArgumentType.integer(-30_000_000, 30_000_000))
                                .then(ClientCommands.argument("minZ", IntegerArgumentType.integer(-30_000_000, 30_000_000))
                                        .executes(context -> bind(context.getSource(),
                                                IntegerArgumentType.getInteger(context, "minX"),
                                                IntegerArgumentType.getInteger(context, "minZ"), true)))))
                        .then(ClientCommands.literal("here").executes(context -> bindHere(context.getSource())))
                        .then(ClientCommands.literal("unbind").executes(context -> unbind(context.getSource())))
                        .then(ClientCommands.literal("status").executes(context -> status(context.getSource())))
                        .then(ClientCommands.literal("refresh").executes(context -> {
                            // Drops all textures and clears the bridge, and setting
                            // nextCaptureTick to 0 allows a capture on the next tick.
                            releaseTextures(context.getSource().getClient());
                            XaeroBridge.clear();
                            nextCaptureTick = 0L;
                            return message(context.getSource(), "已清理高清显示缓存，正在重新读取 Xaero 地表地图。");
                        }))
                        .then(ClientCommands.literal("on").executes(context -> {
                            enabled = true;
                            return message(context.getSource(), "高清展示框地图已开启。");
                        }))
                        .then(ClientCommands.literal("off").executes(context -> {
                            enabled = false;
                            return message(context.getSource(), "高清覆盖已关闭，展示原版地图。");
                        }))));
        LOGGER.info("Map Art Optimizer initialized for Minecraft 26.1.2 / Xaero 1.41.3");
    }

    public static Identifier textureFor(MapId id, MapItemSavedData data) {
        // Returning null lets the caller draw the map normally.
        if (!enabled || bindings == null || activeWorld == null || id == null || data == null) return null;
        BindingStore.Binding binding = bindings.find(activeWorld, id.id());
        // A binding applies only if its size matches the map's scale; for example, scale 2 needs
        // size 512, and any mismatch falls back to the normal map.
        if (binding == null || binding.size() != (128 << data.scale)) return null;
        // Entries are created lazily here, but the texture itself is only made later in endTick,
        // so the first calls return null.
        TextureEntry entry = TEXTURES.computeIfAbsent(id.id(), ignored -> new TextureEntry(binding));
        entry.lastSeen = tick;
        // The latest map data is kept so unloaded pixels can fall back to the map's own colours.
        entry.mapData = data;
        return entry.texture == null ? null : entry.identifier;
    }

    private static void endTick(Minecraft client) {
        tick++;
        String world = client.level == null ? null : XaeroBridge.worldKey();
        // Any change, including to or from null when no level is loaded, releases all textures and
        // lifts the capture throttle.
        if (!Objects.equals(world, activeWorld)) {
            releaseTextures(client);
            activeWorld = world;
            nextCaptureTick = 0L;
            if (world == null) XaeroBridge.clear();
        }
        if (!enabled || world == null || bindings == null) return;
        TEXTURES.entrySet().removeIf(item -> {
            // Entries unseen for more than 1200 ticks (one minute at 20 ticks per second) are
            // released and removed.
            if (tick - item.getValue().lastSeen <= 20L * 60L) return false;
            release(client, item.getValue());
            return true;
        });
        if (tick < nextCaptureTick) return;
        TextureEntry selected = null;
        for (TextureEntry entry : TEXTURES.values()) {
            // Candidates must have map data, have been seen within the last 40 ticks and be due;
            // the one with the earliest nextRefresh wins, so the longest-waiting map goes first.
            if (entry.mapData != null && tick - entry.lastSeen <= 40L && tick >= entry.nextRefresh &&
                    (selected == null || entry.nextRefresh < selected.nextRefresh)) selected = entry;
        }
        if (selected == null) return;
        // The next capture of any map waits 20 ticks, and this map normally waits 100, which
        // updateTexture may shorten.
        nextCaptureTick = tick + 20L;
        selected.nextRefresh = tick + 100L;
        try {
            updateTexture(client, selected);
        } catch (RuntimeException | LinkageError error) {
            // A failed capture backs this map off for 600 ticks, and any texture it already has is
            // kept.
            selected.nextRefresh = tick + 600L;
            LOGGER.warn("Could not refresh HD map {}; keeping its previous image", selected.binding.mapId(), error);
        }
    }

    private static void updateTexture(Minecraft client, TextureEntry entry) {
        BindingStore.Binding binding = entry.binding;
        XaeroBridge.Snapshot snapshot = XaeroBridge.capture(binding.minX(), binding.minZ(), binding.size());
        entry.knownPixels = snapshot.knownPixels();
        // Incomplete coverage brings the retry forward to 20 ticks; for example, a 512 region
        // needs 262,144 known pixels to count as complete.
        if (snapshot.knownPixels() < (long) binding.size() * binding.size()) entry.nextRefresh = tick + 20L;
        // With nothing known, no texture is made and textureFor keeps returning null.
        if (snapshot.knownPixels() == 0) return;
        int size = snapshot.size();
        int[] pixels = snapshot.argb();
        // Pixels Xaero has not loaded yet fall back to the vanilla map colours, upscaled.
        int[] fallback = new int[128 * 128];
        for (int index = 0; index < fallback.length; index++) {
            fallback[index] = MapColor.getColorFromPackedId(Byte.toUnsignedInt(entry.mapData.colors[index]));
        }
        // Each map colour covers a scale×scale block of output; with size 512 the scale is 4, so
        // pixel (10, 7) takes fallback[1 * 128 + 2].
        int scale = size / 128;
        for (int z = 0; z < size; z++) {
            for (int x = 0; x < size; x++) {
                int index = z * size + x;
                // A zero alpha byte marks a pixel the snapshot does not know.
                if ((pixels[index] >>> 24) == 0) pixels[index] = fallback[(z / scale) * 128 + x / scale];
            }
        }
        int hash = Arrays.hashCode(pixels);
        // Unchanged pixels skip the upload entirely.
        if (entry.texture != null && hash == entry.lastHash) return;
        if (entry.texture == null) {
            // Room is made before allocating, and this entry is excluded from eviction.
            makeRoom(client, (long) size * size, entry);
            NativeImage image = new NativeImage(size, size, false);
            try {
                fillImage(image, pixels, size);
                DynamicTexture texture = new DynamicTexture(() -> "Map Art Optimizer map " + binding.mapId(), image);
                try {
                    client.getTextureManager().register(entry.identifier, texture);
                    entry.texture = texture;
                } catch (RuntimeException | Error error) {
                    texture.close();
                    throw error;
                }
            } catch (RuntimeException | Error error) {
                // The image is closed here only if closing the texture did not already close it.
                if (!image.isClosed()) image.close();
                throw error;
            }
        } else {
            // An existing texture is rewritten in place and re-uploaded, so no new allocation is
            // needed.
            fillImage(entry.texture.getPixels(), pixels, size);
            entry.texture.upload();
        }
        // The hash is stored only after a successful create or upload, so a failure is retried
        // with the same pixels.
        entry.lastHash = hash;
    }

    private static void fillImage(NativeImage image, int[] pixels, int size) {
        for (int z = 0; z < size; z++) for (int x = 0; x < size; x++) image.setPixel(x, z, pixels[z * size + x]);
    }

    private static void makeRoom(Minecraft client, long additional, TextureEntry protectedEntry) {
        // Evicts the least recently seen other texture until the new one fits. If nothing is left
        // to evict, it returns even when still over the limit; for example, four 2048 textures
        // (4,194,304 pixels each) fill the cap, so a fifth forces one out.
        while (texturePixels() + additional > MAX_TEXTURE_PIXELS) {
            TextureEntry oldest = null;
            for (TextureEntry entry : TEXTURES.values()) {
                if (entry != protectedEntry && entry.texture != null && (oldest == null || entry.lastSeen < oldest.lastSeen)) oldest = entry;
            }
            if (oldest == null) return;
            release(client, oldest);
            // The evicted entry stays in TEXTURES without a texture and is not rebuilt for 200
            // ticks.
            oldest.nextRefresh = tick + 200L;
        }
    }

    private static long texturePixels() {
        long pixels = 0L;
        // Counts only entries that currently hold a texture, using each binding's size squared.
        for (TextureEntry entry : TEXTURES.values()) if (entry.texture != null) pixels += (long) entry.binding.size() * entry.binding.size();
        return pixels;
    }

    private static void releaseTextures(Minecraft client) {
        for (TextureEntry entry : TEXTURES.values()) release(client, entry);
        TEXTURES.clear();
    }

    private static void release(Minecraft client, TextureEntry entry) {
        // The entry's texture is cleared even if it had none, leaving it safe to call twice.
        if (entry.texture != null) client.getTextureManager().release(entry.identifier);
        entry.texture = null;
    }

    private static int bind(FabricClientCommandSource source, int x, int z, boolean corner) {
        Target target = target(source.getClient());
        if (target == null) return error(source, "请对准装有地图的展示框，或把地图拿在手上。");
        if (activeWorld == null || bindings == null) return error(source, "Xaero 地图尚未就绪，或本地绑定配置无法读取。请先按 M 选择正确的地图实例。");
        int size = 128 << target.data.scale;
        // A centre is turned into a corner by subtracting half the size; for example, centre (0,
        // 0) at scale 0 gives corner (-64, -64).
        BindingStore.Binding binding = new BindingStore.Binding(activeWorld, target.id.id(), corner ? x : x - size / 2, corner ? z : z - size / 2, size);
        if (!binding.valid()) return error(source, "地图范围超出了支持的世界坐标。");
        try {
            bindings.put(binding);
            // Dropping the old entry makes the new region get captured from scratch, starting on
            // the next tick.
            TextureEntry previous = TEXTURES.remove(target.id.id());
            if (previous != null) release(source.getClient(), previous);
            nextCaptureTick = 0L;
            return message(source, "已绑定地图 #" + target.id.id() + "：左上角 (" + binding.minX() + ", " + binding.minZ() +
                    ")，范围 " + size + "×" + size + " 方块。等待 Xaero 地表瓦片加载。");
        } catch (IOException exception) {
            LOGGER.error("Could not save map binding", exception);
            return error(source, "绑定保存失败，请检查日志和配置文件权限。");
        }
    }

    private static int bindHere(FabricClientCommandSource source) {
        Minecraft client = source.getClient();
        Target target = target(client);
        if (target == null || client.player == null) return error(source, "请手持地图，站在这张地图实际覆盖的区域内。");
        int size = 128 << target.data.scale;
        // Vanilla map grid: cells of the map's size, offset by 64 blocks.
        int minX = Math.floorDiv(Mth.floor(client.player.getX()) + 64, size) * size - 64;
        int minZ = Math.floorDiv(Mth.floor(client.player.getZ()) + 64, size) * size - 64;
        message(source, "按你当前所在的原版地图网格推算范围；若地图显示其他区域，请改用 bind 或 corner。" );
        return bind(source, minX, minZ, true);
    }

    private static int unbind(FabricClientCommandSource source) {
        Target target = target(source.getClient());
        if (target == null || activeWorld == null || bindings == null) return error(source, "请对准或手持已绑定的地图。");
        try {
            // With no stored binding, the textures are left untouched.
            if (!bindings.remove(activeWorld, target.id.id())) return message(source, "这张地图没有本地绑定。");
            TextureEntry removed = TEXTURES.remove(target.id.id());
            if (removed != null) release(source.getClient(), removed);
            return message(source, "已取消绑定，恢复原版地图显示。");
        } catch (IOException exception) {
            LOGGER.error("Could not remove map binding", exception);
            return error(source, "取消绑定保存失败，请检查日志。");
        }
    }

    private static int status(FabricClientCommandSource source) {
        message(source, "高清覆盖：" + (enabled ? "开启" : "关闭") + "；Xaero：" + (activeWorld == null ? "尚未就绪" : "就绪") +
                "；已分配高清纹理：" + String.format(Locale.ROOT, "%.1f MiB", texturePixels() * 4.0 / 1_048_576.0));
        Target target = target(source.getClient());
        if (target != null && bindings != null && activeWorld != null) {
            BindingStore.Binding binding = bindings.find(activeWorld, target.id.id());
            TextureEntry entry = TEXTURES.get(target.id.id());
            if (binding == null) message(source, "地图 #" + target.id.id() + " 未绑定，缩放等级 " + target.data.scale + "。");
            else message(source, "地图 #" + target.id.id() + "，左上角 (" + binding.minX() + ", " + binding.minZ() +
                    ")；高清覆盖 " + String.format(Locale.ROOT, "%.1f%%", entry == null ? 0.0 :
                    entry.knownPixels * 100.0 / ((long) binding.size() * binding.size())) + "。" );
        }
        if (XaeroBridge.lastFailure() != null) error(source, "Xaero 读取诊断：" + XaeroBridge.lastFailure());
        return 1;
    }

    private static Target target(Minecraft client) {
        if (client.level == null || client.player == null) return null;
        // Lookup order is the item frame being looked at, then the main hand, then the off hand.
        MapId id = client.hitResult instanceof EntityHitResult hit && hit.getEntity() instanceof ItemFrame frame
                ? frame.getItem().get(DataComponents.MAP_ID) : null;
        if (id == null) id = client.player.getMainHandItem().get(DataComponents.MAP_ID);
        if (id == null) id = client.player.getOffhandItem().get(DataComponents.MAP_ID);
        if (id == null) return null;
        // Without loaded map data there is no target, since the scale is needed.
        MapItemSavedData data = client.level.getMapData(id);
        return data == null ? null : new Target(id, data);
    }

    private static int help(FabricClientCommandSource source) {
        return message(source, """
                /xmapframe bind <中心X> <中心Z>：绑定目标或手持地图
                /xmapframe corner <左上角X> <左上角Z>：按西北角绑定
                /xmapframe here：仅当你站在地图覆盖区内时推算绑定
                /xmapframe unbind | status | refresh | on | off
                只替换展示框底图，保留原版标记文字；只读取当前 Xaero 地表地图实例。""");
    }

    private static int message(FabricClientCommandSource source, String message) {
        source.sendFeedback(Component.literal("[Map Art Optimizer] " + message));
        return 1;
    }

    /**
     * Returns 0 as the command result, while message returns 1.
     */
    private static int error(FabricClientCommandSource source, String message) {
        source.sendError(Component.literal("[Map Art Optimizer] " + message));
        return 0;
    }

    private record Target(MapId id, MapItemSavedData data) {}

    /**
     * Per-map state for one bound map. Its binding is fixed when the entry is created, which is
     * why bind and unbind remove the entry.
     */
    private static final class TextureEntry {
        final BindingStore.Binding binding;
        final Identifier identifier;
        DynamicTexture texture;
        MapItemSavedData mapData;
        long lastSeen;
        long nextRefresh;
        /**
         * Hash of the pixels last written to the texture.
         */
        int lastHash;
        /**
         * Known pixel count from the latest snapshot, shown by status.
         */
        int knownPixels;

        TextureEntry(BindingStore.Binding binding) {
            this.binding = binding;
            // The identifier depends only on the map id, so a recreated entry re-registers under
            // the same name.
            this.identifier = Identifier.fromNamespaceAndPath("map_art_optimizer", "map/" + binding.mapId());
        }
    }
}
