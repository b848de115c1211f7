// Stand-in for Minecraft (net.minecraft): text measuring at a fixed 6 px per character, 9 px lines.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    /** Width in pixels; § formatting codes take no space. */
    public int width(String text) {
        if (text == null) return 0;
        int chars = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (cp == '\u00a7' && i + 1 < text.length()) { i += 1 + Character.charCount(text.codePointAt(i + 1)); continue; }
            chars++;
            i += Character.charCount(cp);
        }
        return chars * CHAR_WIDTH;
    }

    public int width(Component text) { return text == null ? 0 : width(text.getString()); }
}
