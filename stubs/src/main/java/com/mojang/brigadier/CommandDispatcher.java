// Stand-in for Brigadier's CommandDispatcher: a small working command tree. The builders are its nodes.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    /**
     * Returns the root builder here, whereas Brigadier returns a built RootCommandNode.
     */
    public LiteralArgumentBuilder<S> getRoot() {
        return root;
    }

    /** Parses the command (no leading slash) and runs the executes of the node where it ends. */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source);
        Command<S> command = parse(root, new StringReader(input), context).getCommand();
        if (command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command");
        }
        return command.run(context);
    }

    /** Completes the last word of the input: matching literals, and each argument's suggests. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        int start = input.lastIndexOf(' ') + 1;
        CommandContext<S> context = new CommandContext<>(source);
        ArgumentBuilder<S, ?> node = start == 0 ? root : parse(root, new StringReader(input.substring(0, start - 1)), context);
        List<String> result = new ArrayList<>();
        for (ArgumentBuilder<S, ?> child : node.getArguments()) {
            SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
            if (child instanceof LiteralArgumentBuilder<?> literal) {
                if (literal.getLiteral().startsWith(builder.getRemaining())) {
                    result.add(literal.getLiteral());
                }
            } else {
                SuggestionProvider<S> provider = ((RequiredArgumentBuilder<S, ?>) child).getSuggestionsProvider();
                if (provider != null) {
                    // Provider results are added unfiltered; literals are filtered by prefix.
                    result.addAll(provider.getSuggestions(context, builder).join().getList());
                }
            }
        }
        return CompletableFuture.completedFuture(new Suggestions(result));
    }

    // Reads the input below the node, trying its children in order, and returns the node where it ends.
    private ArgumentBuilder<S, ?> parse(ArgumentBuilder<S, ?> node, StringReader reader, CommandContext<S> context) throws CommandSyntaxException {
        if (!reader.canRead()) {
            return node;
        }
        if (node != root && reader.read() != ' ') {
            throw new CommandSyntaxException("Expected whitespace to end one argument");
        }
        int start = reader.getCursor();
        CommandSyntaxException error = new CommandSyntaxException("Unknown or incomplete command");
        for (ArgumentBuilder<S, ?> child : node.getArguments()) {
            reader.setCursor(start);
            try {
                if (child instanceof LiteralArgumentBuilder<?> literal) {
                    if (!reader.readUnquotedString().equals(literal.getLiteral())) {
                        continue;
                    }
                } else {
                    RequiredArgumentBuilder<S, ?> argument = (RequiredArgumentBuilder<S, ?>) child;
                    context.withArgument(argument.getName(), argument.getType().parse(reader));
                }
                return parse(child, reader, context);
            } catch (CommandSyntaxException e) {
                error = e;
            }
        }
        throw error;
    }
}
