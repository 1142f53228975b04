package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Stand-in for Fabric API's client command source: the chat is printed. */
public final class FabricClientCommandSource {
    private final Minecraft client;

    public FabricClientCommandSource(Minecraft client) {
        this.client = client;
    }

    public Minecraft getClient() {
        return client;
    }

    public void sendFeedback(Component message) {
        System.out.println("[CHAT] " + message.getString());
    }

    public void sendError(Component message) {
        System.out.println("[CHAT ERROR] " + message.getString());
    }
}
