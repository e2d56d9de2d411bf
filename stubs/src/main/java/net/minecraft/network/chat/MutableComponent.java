// Stand-in for Minecraft's MutableComponent. The console shows no colours, so a style changes nothing.
package net.minecraft.network.chat;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class MutableComponent implements Component {
    /** The loaded language: translation key to text, filled by the loader from each mod's en_us.json. */
    public static final Map<String, String> LANGUAGE = new HashMap<>();

    private final Supplier<String> text;

    MutableComponent(Supplier<String> text) {
        this.text = text;
    }

    public MutableComponent withStyle(Style style) {
        return this;
    }

    @Override
    public String getString() {
        return text.get();
    }
}
