// Stand-in for Forge: mod-bus event where HUD layers are added to the layered draw.
package net.minecraftforge.client.event;

import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;
import net.minecraftforge.eventbus.api.Event;

public class AddGuiOverlayLayersEvent extends Event {
    private final ForgeLayeredDraw layeredDraw;

    /** Host: the launcher passes the draw it renders every frame. */
    public AddGuiOverlayLayersEvent(ForgeLayeredDraw layeredDraw) { this.layeredDraw = layeredDraw; }

    public ForgeLayeredDraw getLayeredDraw() { return layeredDraw; }
}
