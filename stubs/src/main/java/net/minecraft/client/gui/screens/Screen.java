// Stand-in for Minecraft (net.minecraft): a GUI screen holding buttons.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component title;
    protected @Nullable Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<Button> widgets = new ArrayList<>();

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    /** Host entry (Minecraft.setScreen calls it): sets the size, clears the widgets and runs init(). */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        init();
    }

    protected void init() {}

    protected <T extends Button> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    protected void clearWidgets() { widgets.clear(); }

    /** Host: the screen's buttons, in the order added. */
    public List<Button> widgets() { return Collections.unmodifiableList(widgets); }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (Button b : widgets) b.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /** Hands the click to the first button under it. */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (Button b : new ArrayList<>(widgets)) if (b.mouseClicked(event, doubleClick)) return true;
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) { return false; }

    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) { return false; }

    /** Back to the game. */
    public void onClose() { if (minecraft != null) minecraft.setScreen(null); }

    public void removed() {}

    public boolean isPauseScreen() { return true; }
}
