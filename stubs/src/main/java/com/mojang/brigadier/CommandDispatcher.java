package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Stand-in for Brigadier's dispatcher: parses a typed line word by word against the tree. */
public class CommandDispatcher<S> {
    private final ArgumentBuilder<S> root = new ArgumentBuilder<>("", null);

    public ArgumentBuilder<S> register(ArgumentBuilder<S> command) {
        root.then(command);
        return command;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source);
        ArgumentBuilder<S> node = root;
        int cursor = 0;
        for (String word : input.split(" ", -1)) {
            ArgumentBuilder<S> next = null;
            for (ArgumentBuilder<S> child : node.children) if (child.type == null && child.name.equals(word)) next = child;
            for (ArgumentBuilder<S> child : node.children) {
                if (next != null) break;
                if (child.type == null) continue;
                try {
                    context.arguments.put(child.name, child.type.parse(word));
                } catch (CommandSyntaxException error) {
                    throw error(error.getMessage(), input, cursor);
                }
                next = child;
            }
            if (next == null) throw error("Unknown or incomplete command", input, cursor);
            node = next;
            cursor += word.length() + 1;
        }
        if (node.command == null) throw error("Unknown or incomplete command", input, input.length());
        return node.command.run(context);
    }

    private static CommandSyntaxException error(String message, String input, int cursor) {
        return new CommandSyntaxException(message + " at position " + cursor + ": " + input.substring(0, cursor) + "<--[HERE]");
    }
}
