// Stand-in for Fabric API's ClientCommandManager: builders for client commands, and the dispatcher that runs
// a chat command whose first word is a client command.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class ClientCommandManager {
    private static final CommandDispatcher<FabricClientCommandSource> DISPATCHER = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<FabricClientCommandSource, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static CommandDispatcher<FabricClientCommandSource> getActiveDispatcher() {
        // Always the dispatcher here, even off a server; Fabric's may be null outside a world.
        return DISPATCHER;
    }

    /** Runs the command (no leading slash) if its first word is a client command, printing a parse error; false otherwise. */
    public static boolean executeCommand(String command) {
        String name = command.split(" ")[0];
        if (DISPATCHER.getRoot().getArguments().stream().noneMatch(node -> node instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(name))) {
            return false;
        }
        try {
            DISPATCHER.execute(command, new FabricClientCommandSource());
        } catch (CommandSyntaxException e) {
            System.out.println(e.getMessage());
        }
        return true;
    }
}
