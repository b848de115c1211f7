// Stand-in for Minecraft (net.minecraft): collects what a frame draws, in order, at the final (pose-transformed) coordinates.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class GuiGraphicsExtractor {
    /** Host: one recorded draw. x/y (and x2/y2 for fills and outlines) are after the pose; scale is the pose's x scale. */
    public record Draw(Kind kind, String text, int x, int y, int x2, int y2, int color, float scale) {
        @Override public String toString() {
            String c = String.format("#%08X", color);
            return switch (kind) {
                case TEXT -> String.format("text    (%d,%d) %s x%.2f \"%s\"", x, y, c, scale, text);
                case FILL -> String.format("fill    (%d,%d)-(%d,%d) %s", x, y, x2, y2, c);
                case OUTLINE -> String.format("outline (%d,%d)-(%d,%d) %s", x, y, x2, y2, c);
            };
        }
    }

    public enum Kind { TEXT, FILL, OUTLINE }

    private final int guiWidth, guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<Draw> draws = new ArrayList<>();

    /** Host: a frame of the given GUI size. */
    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() { return guiWidth; }

    public int guiHeight() { return guiHeight; }

    public Matrix3x2fStack pose() { return pose; }

    /**
     * Draws text with its top-left at x, y; the component's own style colour wins over the given one (alpha kept).
     * Text whose colour has alpha 0 is skipped, as the game does.
     */
    public void text(Font font, Component text, int x, int y, int color) {
        if ((color & 0xFF000000) == 0) return;
        int rgb = text instanceof MutableComponent m && m.styleColor() != null ? (color & 0xFF000000) | m.styleColor() : color;
        Vector2f p = pose.transformPosition(x, y, new Vector2f());
        draws.add(new Draw(Kind.TEXT, text.getString(), Math.round(p.x), Math.round(p.y), 0, 0, rgb, pose.m00()));
    }

    public void centeredText(Font font, Component text, int centerX, int y, int color) {
        text(font, text, centerX - font.width(text) / 2, y, color);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) { rect(Kind.FILL, x1, y1, x2, y2, color); }

    /** A one-pixel border around the rectangle x, y, width, height. */
    public void outline(int x, int y, int width, int height, int color) { rect(Kind.OUTLINE, x, y, x + width, y + height, color); }

    private void rect(Kind kind, int x1, int y1, int x2, int y2, int color) {
        Vector2f a = pose.transformPosition(Math.min(x1, x2), Math.min(y1, y2), new Vector2f());
        Vector2f b = pose.transformPosition(Math.max(x1, x2), Math.max(y1, y2), new Vector2f());
        draws.add(new Draw(kind, null, Math.round(a.x), Math.round(a.y), Math.round(b.x), Math.round(b.y), color, pose.m00()));
    }

    /** Host: everything drawn so far, in order. */
    public List<Draw> draws() { return draws; }

    /** Host: the text drawn so far, in order. */
    public List<String> drawnText() {
        List<String> out = new ArrayList<>();
        for (Draw d : draws) if (d.kind == Kind.TEXT) out.add(d.text);
        return out;
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Draw d : draws) sb.append(d).append('\n');
        return sb.toString();
    }
}
