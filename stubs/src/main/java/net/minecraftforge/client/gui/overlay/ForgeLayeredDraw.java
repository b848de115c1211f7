// Stand-in for Forge: the ordered HUD layers drawn each frame (vanilla layers draw nothing here).
package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public class ForgeLayeredDraw {
    public static final Identifier CROSSHAIR = Identifier.fromNamespaceAndPath("minecraft", "crosshair");

    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphicsExtractor guiGraphics, DeltaTracker deltaTracker);
    }

    private record Entry(Identifier id, Layer layer) {}

    private final List<Entry> layers = new ArrayList<>();

    /** Host: starts with the vanilla layers, bottom to top. */
    public ForgeLayeredDraw() {
        for (String path : new String[] {"camera_overlays", "crosshair", "hotbar", "chat"}) {
            Identifier id = path.equals("crosshair") ? CROSSHAIR : Identifier.fromNamespaceAndPath("minecraft", path);
            layers.add(new Entry(id, (g, d) -> {}));
        }
    }

    /** Inserts the layer directly above {@code below}; ids must be unique. */
    public ForgeLayeredDraw addAbove(Identifier below, Identifier id, Layer layer) {
        int at = indexOf(below);
        if (at < 0) throw new IllegalArgumentException("No layer " + below);
        if (indexOf(id) >= 0) throw new IllegalArgumentException("Duplicate layer " + id);
        layers.add(at + 1, new Entry(id, layer));
        return this;
    }

    private int indexOf(Identifier id) {
        for (int i = 0; i < layers.size(); i++) if (layers.get(i).id().equals(id)) return i;
        return -1;
    }

    /** Host: draws every layer, bottom to top. */
    public void render(GuiGraphicsExtractor guiGraphics, DeltaTracker deltaTracker) {
        for (Entry e : List.copyOf(layers)) e.layer().render(guiGraphics, deltaTracker);
    }

    /** Host: the layer ids, bottom to top. */
    public List<Identifier> layerIds() { return layers.stream().map(Entry::id).toList(); }
}
