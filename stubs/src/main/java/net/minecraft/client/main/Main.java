/*
 * Unlike the real client entry point, a static main that parses launch arguments and runs the game
 * loop itself, this is a Runnable that drives the client from console lines, so the game advances
 * only when a tick line is read.
 */
package net.minecraft.client.main;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.MapRenderState;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.phys.EntityHitResult;

import xaero.map.WorldMapSession;

/**
 * Stand-in for Minecraft's client main: the game console. It joins the scene's level, then reads
 * lines from standard input until {@code quit} or end of input (see shared/JOBS.md for the lines).
 */
public final class Main implements Runnable {
    private static final long TICK_NANOS = 50_000_000L;
    private final Minecraft client;

    public Main(Path gameDir) {
        client = new Minecraft(gameDir);
    }

    @Override
    public void run() {
        client.joinLevel();
        System.out.println("Scene: player at (0, 0) holding map 0; a wall of item frames holds maps 0-9, map N of scale min(N, 4)");
        try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = input.readLine()) != null && !line.trim().equals("quit"); ) {
                try {
                    run(line.trim().split(" +"), line.trim());
                } catch (RuntimeException | IOException | InterruptedException error) {
                    System.out.println("[console] " + error);
                }
            }
        } catch (IOException error) {
            System.out.println("[console] " + error);
        }
        client.stop();
    }

    private void run(String[] words, String line) throws IOException, InterruptedException {
        switch (words[0]) {
            case "" -> { }
            case "tick" -> {
                long next = System.nanoTime();
                for (int tick = Integer.parseInt(words[1]); tick > 0; tick--) {
                    next += TICK_NANOS;
                    Thread.sleep(Math.max(0L, (next - System.nanoTime()) / 1_000_000L));
                    client.tick();
                }
            }
            case "look" -> client.hitResult = words[1].equals("away") ? null : new EntityHitResult(frame(words[1]));
            case "hold" -> {
                ItemStack stack = words[2].equals("none") ? ItemStack.EMPTY : new ItemStack(new MapId(Integer.parseInt(words[2])));
                if (words[1].equals("main")) client.player.mainHand = stack;
                else client.player.offhand = stack;
            }
            case "tp" -> {
                client.player.x = Double.parseDouble(words[1]);
                client.player.z = Double.parseDouble(words[2]);
            }
            case "dim" -> WorldMapSession.current.getMapProcessor().setDimension(words[1]);
            case "leave" -> client.leaveLevel();
            case "join" -> client.joinLevel();
            case "paint" -> WorldMapSession.current.getMapProcessor().paint(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3], 16));
            case "frame" -> describe("frame " + words[1], frame(words[1]).mapRenderState, words.length > 2 ? words[2] : null);
            case "hand" -> describe("hand", client.heldMap, words.length > 1 ? words[1] : null);
            default -> {
                if (line.startsWith("/")) ClientCommands.executeCommand(line.substring(1), client);
                else System.out.println("[console] unknown line: " + line);
            }
        }
    }

    private ItemFrame frame(String mapId) {
        return client.level.frames.get(Integer.parseInt(mapId));
    }

    /** Prints the texture last drawn, its size, its corner and centre pixels, and writes it to a PNG. */
    private static void describe(String name, MapRenderState state, String file) throws IOException {
        if (state.drawn == null) {
            System.out.println(name + ": not drawn");
            return;
        }
        int size = state.drawn.getPixels().getWidth();
        int[] pixels = state.drawn.uploadedPixels();
        System.out.printf("%s: %s %dx%d uploads %d corners %08X %08X %08X %08X centre %08X%n", name, state.drawnTexture, size, size,
                state.drawn.uploads(), pixels[0], pixels[size - 1], pixels[size * (size - 1)], pixels[size * size - 1],
                pixels[size * (size / 2) + size / 2]);
        if (file == null) return;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, size, size, pixels, 0, size);
        ImageIO.write(image, "png", new File(file));
    }
}
