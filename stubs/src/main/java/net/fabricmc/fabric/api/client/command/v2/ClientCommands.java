package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Stand-in for Fabric API's ClientCommands, with the client command handling of its internals. */
public final class ClientCommands {
    private static CommandDispatcher<FabricClientCommandSource> activeDispatcher;

    public static ArgumentBuilder<FabricClientCommandSource> literal(String name) {
        return new ArgumentBuilder<>(name, null);
    }

    public static ArgumentBuilder<FabricClientCommandSource> argument(String name, IntegerArgumentType type) {
        return new ArgumentBuilder<>(name, type);
    }

    /** Called when a level is joined: a new dispatcher, filled through the registration callback. */
    public static void refreshCommands() {
        activeDispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(activeDispatcher, null);
    }

    /** Runs a typed command (without its slash); syntax errors go to the chat as errors. */
    public static void executeCommand(String command, Minecraft client) {
        FabricClientCommandSource source = new FabricClientCommandSource(client);
        try {
            activeDispatcher.execute(command, source);
        } catch (CommandSyntaxException error) {
            source.sendError(Component.literal(error.getMessage()));
        }
    }
}
