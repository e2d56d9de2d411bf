// Stand-in for Minecraft's Component: chat text, plain or translated through the loaded lang files.
package net.minecraft.network.chat;

import java.util.Arrays;

public interface Component {
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(() -> text);
    }

    /** Reads the key's text from the loaded lang files and fills its %s with the arguments; an unknown key shows as the key. */
    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(() -> String.format(MutableComponent.LANGUAGE.getOrDefault(key, key),
                Arrays.stream(args).map(arg -> arg instanceof Component component ? component.getString() : String.valueOf(arg)).toArray()));
    }
}
