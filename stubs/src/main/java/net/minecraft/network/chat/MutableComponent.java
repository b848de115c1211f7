// Stand-in for Minecraft (net.minecraft): a component with siblings and a style (colour + formats).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final @Nullable String literal;
    private final @Nullable String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private @Nullable Integer color;
    private final Set<ChatFormatting> formats = EnumSet.noneOf(ChatFormatting.class);

    MutableComponent(@Nullable String literal, @Nullable String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... styles) {
        for (ChatFormatting f : styles) {
            if (f == ChatFormatting.RESET) { color = null; formats.clear(); }
            else if (f.isColor()) color = f.getColor();
            else formats.add(f);
        }
        return this;
    }

    /** Host: the RGB colour of this component's style, or null when it has none (the drawer's colour applies). */
    public @Nullable Integer styleColor() { return color; }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(literal != null ? literal : format(Language.getInstance().getOrDefault(key), args));
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    /** Fills %s / %n$s (and %%); a pattern whose placeholders do not fit the arguments is shown as is. */
    private static String format(String pattern, Object[] args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%') { out.append(c); continue; }
            if (i + 1 >= pattern.length()) return pattern;
            char n = pattern.charAt(i + 1);
            if (n == '%') { out.append('%'); i++; continue; }
            int index;
            int end;
            if (n == 's') { index = next++; end = i + 1; }
            else {
                int j = i + 1;
                while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
                if (j == i + 1 || j + 1 >= pattern.length() || pattern.charAt(j) != '$' || pattern.charAt(j + 1) != 's') return pattern;
                index = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                end = j + 1;
            }
            if (index < 0 || index >= args.length) return pattern;
            Object a = args[index];
            out.append(a instanceof Component comp ? comp.getString() : String.valueOf(a));
            i = end;
        }
        return out.toString();
    }

    /**
     * Returns the plain text, unlike Minecraft, whose toString describes the contents, style and
     * siblings rather than resolving them.
     */
    @Override public String toString() { return getString(); }
}
