// Stand-in for Minecraft (net.minecraft): chat text (literal or translatable).
package net.minecraft.network.chat;

public interface Component {
    /** The plain text, translations resolved (without style codes). */
    String getString();

    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }

    /** Translated through every assets/<ns>/lang/en_us.json; %s and %1$s take the arguments. */
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }
}
