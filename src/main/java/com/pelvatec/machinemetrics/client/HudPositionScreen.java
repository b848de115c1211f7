/*
 * Shows a draggable preview of the telemetry HUD panel, filled with fixed sample data, and writes
 * the player's choices straight into the ClientConfig values. Rendering and left-click hit-testing
 * both rebuild the sample lines, measure the box and ask TelemetryHudRenderer for its position
 * through the same helpers, so the drawn box and the clickable box always agree. The preset list
 * is built from the always-available presets plus the Create and Mekanism ones when those mods are
 * loaded. The current preset is found by comparing config flags against each preset, with -1
 * meaning none matches. Button handlers change config entries and then refresh the affected button
 * labels, and the config is saved to disk on close and on removal.
 */
package com.pelvatec.machinemetrics.client;

import com.pelvatec.machinemetrics.compat.ae2.AE2NetworkInspector;
import com.pelvatec.machinemetrics.compat.create.CreateKineticInspector;
import com.pelvatec.machinemetrics.compat.mekanism.MekanismChemicalInspector;
import com.pelvatec.machinemetrics.config.ClientConfig;
import com.pelvatec.machinemetrics.platform.config.Config;
import com.pelvatec.machinemetrics.telemetry.TelemetryData;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;

/**
 * In-game interactive HUD position screen.
 * Allows dragging the telemetry HUD panel around the screen with the mouse,
 * cycling the anchor and display presets, and toggling the machine title.
 */
public class HudPositionScreen extends Screen {
    /**
     * Set only by a left press inside the preview box and cleared by any left release; while true
     * the box border is drawn white.
     */
    private boolean isDragging = false;
    /**
     * Mouse position and config offsets captured at the press; mouseDragged adds the total travel
     * since the press to these, so the result never depends on how many drag events arrived.
     */
    private int dragMouseStartX = 0;
    private int dragMouseStartY = 0;
    private int dragInitialOffsetX = 0;
    private int dragInitialOffsetY = 0;

    /**
     * Kept so handlers can relabel them after config changes; the handlers null-check them in case
     * they run before init has built the widgets.
     */
    private Button anchorButton;
    private Button presetButton;
    private Button titleToggleButton;

    /**
     * Screen to return to on close; when null, onClose falls back to the default Screen behaviour.
     */
    private final Screen lastScreen;

    /**
     * Each constant carries the translation key of its label; cycling follows the order of
     * availablePresets, not the declaration order here.
     */
    private enum PresetType {
        FULL_DIAGNOSTIC("machinemetrics.preset.full_diagnostic"),
        MINIMALIST_BAR("machinemetrics.preset.minimalist_bar"),
        CREATE_ONLY("machinemetrics.preset.create_only"),
        CHEMICALS_ONLY("machinemetrics.preset.chemicals_only"),
        ENERGY_ONLY("machinemetrics.preset.energy_only"),
        ITEMS_ONLY("machinemetrics.preset.items_only"),
        FLUIDS_ONLY("machinemetrics.preset.fluids_only");

        final String key;

        PresetType(String key) {
            this.key = key;
        }
    }

    /**
     * Index into availablePresets, or -1 when the config matches no preset, which shows the custom
     * label; cyclePreset moves from -1 to 0.
     */
    private final List<PresetType> availablePresets = new ArrayList<>();
    private int currentPresetIndex = 0;

    /**
     * Opens with no previous screen, so closing uses the default Screen close.
     */
    public HudPositionScreen() {
        this(null);
    }

    public HudPositionScreen(Screen lastScreen) {
        super(Component.translatable("machinemetrics.screen.hud_position"));
        this.lastScreen = lastScreen;
        // Builds the list now so the index is valid before init runs; init rebuilds it again.
        refreshAvailablePresets();
    }

    /**
     * Clears and rebuilds the list on every call, so it holds no duplicates. Example: with Create
     * loaded and Mekanism absent it holds FULL_DIAGNOSTIC, MINIMALIST_BAR, CREATE_ONLY,
     * ENERGY_ONLY, ITEMS_ONLY and FLUIDS_ONLY, six entries.
     */
    private void refreshAvailablePresets() {
        availablePresets.clear();
        availablePresets.add(PresetType.FULL_DIAGNOSTIC);
        availablePresets.add(PresetType.MINIMALIST_BAR);
        
        if (CreateKineticInspector.isCreateLoaded()) {
            availablePresets.add(PresetType.CREATE_ONLY);
        }
        if (MekanismChemicalInspector.isMekanismLoaded()) {
            availablePresets.add(PresetType.CHEMICALS_ONLY);
        }
        availablePresets.add(PresetType.ENERGY_ONLY);
        availablePresets.add(PresetType.ITEMS_ONLY);
        availablePresets.add(PresetType.FLUIDS_ONLY);
        
        // Positions shift with which mods are loaded, so the index must be found again whenever
        // the list is rebuilt.
        currentPresetIndex = detectMatchingPresetIndex();
    }

    /**
     * Returns the first preset in list order whose flags match the current config, or -1 if none
     * does.
     */
    private int detectMatchingPresetIndex() {
        for (int i = 0; i < availablePresets.size(); i++) {
            if (matchesPreset(availablePresets.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads the live config flags, treating a null entry as its default: true for most flags,
     * false for compact mode and local impact. Storage capacity and time-to-full, which
     * applyPreset writes, are not compared, so they can differ without changing the detected
     * preset.
     */
    private boolean matchesPreset(PresetType preset) {
        boolean isCompact = ClientConfig.COMPACT_MODE != null && ClientConfig.COMPACT_MODE.get();
        
        // Compact mode on is enough to match the minimalist bar whatever the other flags are, and
        // it excludes every other preset.
        if (preset == PresetType.MINIMALIST_BAR) {
            return isCompact;
        }

        if (isCompact) {
            return false;
        }

        boolean title = ClientConfig.SHOW_MACHINE_TITLE == null || ClientConfig.SHOW_MACHINE_TITLE.get();
        boolean badge = ClientConfig.SHOW_STATUS_BADGE == null || ClientConfig.SHOW_STATUS_BADGE.get();
        boolean items = ClientConfig.SHOW_ITEMS_THROUGHPUT == null || ClientConfig.SHOW_ITEMS_THROUGHPUT.get();
        boolean fluids = ClientConfig.SHOW_FLUIDS_THROUGHPUT == null || ClientConfig.SHOW_FLUIDS_THROUGHPUT.get();
        boolean chemicals = ClientConfig.SHOW_CHEMICALS_THROUGHPUT == null || ClientConfig.SHOW_CHEMICALS_THROUGHPUT.get();
        boolean speed = ClientConfig.SHOW_SPEED == null || ClientConfig.SHOW_SPEED.get();
        boolean dir = ClientConfig.SHOW_ROTATION_DIRECTION == null || ClientConfig.SHOW_ROTATION_DIRECTION.get();
        boolean stress = ClientConfig.SHOW_NETWORK_STRESS == null || ClientConfig.SHOW_NETWORK_STRESS.get();
        boolean headroom = ClientConfig.SHOW_HEADROOM == null || ClientConfig.SHOW_HEADROOM.get();
        boolean localStress = ClientConfig.SHOW_LOCAL_IMPACT != null && ClientConfig.SHOW_LOCAL_IMPACT.get();
        boolean energy = ClientConfig.SHOW_ENERGY_FE == null || ClientConfig.SHOW_ENERGY_FE.get();
        boolean sides = ClientConfig.SHOW_SIDES == null || ClientConfig.SHOW_SIDES.get();
        
        // FULL_DIAGNOSTIC ignores the chemical flag when Mekanism is absent and the four kinetic
        // flags when Create is absent, because applyPreset sets those to false in that case.
        // Example: without Mekanism, FULL_DIAGNOSTIC matches whether the chemicals flag is true or
        // false.
        boolean hasCreate = CreateKineticInspector.isCreateLoaded();
        boolean hasMek = MekanismChemicalInspector.isMekanismLoaded();

        return switch (preset) {
            case FULL_DIAGNOSTIC -> title && badge && items && fluids && 
                           (!hasMek || chemicals) && 
                           (!hasCreate || (speed && dir && stress && headroom)) && 
                           !localStress && energy && sides;
            case CREATE_ONLY -> title && badge && !items && !fluids && !chemicals && 
                           speed && dir && stress && headroom && 
                           !localStress && !energy && !sides;
            case CHEMICALS_ONLY -> title && badge && !items && !fluids && chemicals &&
                           !speed && !dir && !stress && !headroom && 
                           !localStress && !energy && sides;
            case ENERGY_ONLY -> title && badge && !items && !fluids && !chemicals && 
                           !speed && !dir && !stress && !headroom && 
                           !localStress && energy && !sides;
            case ITEMS_ONLY -> title && badge && items && !fluids && !chemicals &&
                           !speed && !dir && !stress && !headroom && 
                           !localStress && !energy && sides;
            case FLUIDS_ONLY -> title && badge && !items && fluids && !chemicals &&
                           !speed && !dir && !stress && !headroom && 
                           !localStress && !energy && sides;
            default -> false;
        };
    }

    /**
     * Resolves the anchor's own key to a string and passes it as the argument of the shared anchor
     * label. The switch expression must cover every HudAnchor constant, so a new anchor fails to
     * compile until a case is added.
     */
    private Component getAnchorButtonText(ClientConfig.HudAnchor anchor) {
        String anchorKey = switch (anchor) {
            case TOP_LEFT -> "machinemetrics.hud.anchor.top_left";
            case TOP_RIGHT -> "machinemetrics.hud.anchor.top_right";
            case BOTTOM_LEFT -> "machinemetrics.hud.anchor.bottom_left";
            case BOTTOM_RIGHT -> "machinemetrics.hud.anchor.bottom_right";
            case CROSSHAIR -> "machinemetrics.hud.anchor.crosshair";
        };
        return Component.translatable("machinemetrics.hud.anchor", Component.translatable(anchorKey).getString());
    }

    /**
     * Any index outside the list, including -1, falls back to the custom preset label.
     */
    private Component getPresetButtonText() {
        if (currentPresetIndex >= 0 && currentPresetIndex < availablePresets.size()) {
            String presetKey = availablePresets.get(currentPresetIndex).key;
            return Component.translatable("machinemetrics.hud.preset", Component.translatable(presetKey).getString());
        }
        return Component.translatable("machinemetrics.hud.preset", Component.translatable("machinemetrics.preset.custom").getString());
    }

    /**
     * Rebuilds the preset list first so the preset label reflects the config as it stands when the
     * widgets are laid out.
     */
    @Override
    protected void init() {
        refreshAvailablePresets();

        // Anchor and preset buttons sit side by side 30 px above the bottom edge, split 5 px
        // either side of centre. Example: width 480 puts the anchor button at x 95 and the preset
        // button at x 245, each 140 wide.
        int buttonWidth = 140;
        int buttonHeight = 20;

        // Anchor toggle button - Bottom Row (Bottom-left of center)
        ClientConfig.HudAnchor currentAnchor = ClientConfig.HUD_ANCHOR != null ? 
                ClientConfig.HUD_ANCHOR.get() : ClientConfig.HudAnchor.TOP_LEFT;
        // Labelled from the stored anchor, or TOP_LEFT when the config entry is null, matching the
        // fallback used by cycleAnchor and mouseDragged.
        anchorButton = Button.builder(
                getAnchorButtonText(currentAnchor),
                b -> cycleAnchor()
        ).bounds(width / 2 - buttonWidth - 5, height - 30, buttonWidth, buttonHeight).build();
        addRenderableWidget(anchorButton);

        // Preset toggle button - Bottom Row (Bottom-right of center)
        presetButton = Button.builder(
                getPresetButtonText(),
                b -> cyclePreset()
        ).bounds(width / 2 + 5, height - 30, buttonWidth, buttonHeight).build();
        addRenderableWidget(presetButton);

        // Master toggle for machine title - Top Left Row
        boolean showTitle = ClientConfig.SHOW_MACHINE_TITLE == null || ClientConfig.SHOW_MACHINE_TITLE.get();
        // Title toggle, reset and done buttons share the top row at y 8, with done pinned 70 px
        // from the right edge.
        titleToggleButton = Button.builder(
                getTitleButtonText(showTitle),
                b -> toggleMachineTitle()
        ).bounds(10, 8, 130, 20).build();
        addRenderableWidget(titleToggleButton);

        // Reset to default button - Top Middle Row
        addRenderableWidget(Button.builder(
                Component.translatable("machinemetrics.hud.reset_button"),
                b -> resetPosition()
        ).bounds(145, 8, 120, 20).build());

        // Close button
        addRenderableWidget(Button.builder(
                Component.translatable("gui.done"),
                b -> onClose()
        ).bounds(width - 70, 8, 60, 20).build());
    }

    private Component getTitleButtonText(boolean showTitle) {
        return showTitle 
                ? Component.translatable("machinemetrics.hud.toggle_title_on") 
                : Component.translatable("machinemetrics.hud.toggle_title_off");
    }

    /**
     * Flips the title flag, with a null entry read as true; in that case the label flips to off
     * but nothing is stored.
     */
    private void toggleMachineTitle() {
        boolean current = ClientConfig.SHOW_MACHINE_TITLE == null || ClientConfig.SHOW_MACHINE_TITLE.get();
        boolean next = !current;
        if (ClientConfig.SHOW_MACHINE_TITLE != null) {
            ClientConfig.SHOW_MACHINE_TITLE.set(next);
        }
        if (titleToggleButton != null) {
            titleToggleButton.setMessage(getTitleButtonText(next));
        }
        
        // Every non-compact preset requires the title flag, so toggling it usually switches the
        // preset label to custom or back to a named preset.
        currentPresetIndex = detectMatchingPresetIndex();
        if (presetButton != null) {
            presetButton.setMessage(getPresetButtonText());
        }
    }

    /**
     * Keeps the anchor and only restores offsets: 0,0 for CROSSHAIR and 10,10 for the corner
     * anchors. No label shows the offsets, so no button needs refreshing.
     */
    private void resetPosition() {
        ClientConfig.HudAnchor current = ClientConfig.HUD_ANCHOR != null ? 
                ClientConfig.HUD_ANCHOR.get() : ClientConfig.HudAnchor.TOP_LEFT;
        // Set back to default position (10, 10 or 0, 0 for center anchor)
        int defaultX = current == ClientConfig.HudAnchor.CROSSHAIR ? 0 : 10;
        int defaultY = current == ClientConfig.HudAnchor.CROSSHAIR ? 0 : 10;
        if (ClientConfig.HUD_X_OFFSET != null) {
            ClientConfig.HUD_X_OFFSET.set(defaultX);
        }
        if (ClientConfig.HUD_Y_OFFSET != null) {
            ClientConfig.HUD_Y_OFFSET.set(defaultY);
        }
    }

    /**
     * Advances to the next HudAnchor by ordinal, wrapping the last constant to the first. Example:
     * with five constants, ordinal 4 gives (4 + 1) % 5 = 0.
     */
    private void cycleAnchor() {
        ClientConfig.HudAnchor current = ClientConfig.HUD_ANCHOR != null ? 
                ClientConfig.HUD_ANCHOR.get() : ClientConfig.HudAnchor.TOP_LEFT;
        ClientConfig.HudAnchor[] values = ClientConfig.HudAnchor.values();
        int nextIndex = (current.ordinal() + 1) % values.length;
        ClientConfig.HudAnchor next = values[nextIndex];
        
        if (ClientConfig.HUD_ANCHOR != null) {
            ClientConfig.HUD_ANCHOR.set(next);
        }

        // Reset offsets to defaults for the newly selected corner
        int defaultOffset = next == ClientConfig.HudAnchor.CROSSHAIR ? 0 : 10;
        // mouseDragged reverses the sign of offsets for right and bottom anchors, so the old
        // values would place the panel at a mirrored position under the new anchor.
        if (ClientConfig.HUD_X_OFFSET != null) {
            ClientConfig.HUD_X_OFFSET.set(defaultOffset);
        }
        if (ClientConfig.HUD_Y_OFFSET != null) {
            ClientConfig.HUD_Y_OFFSET.set(defaultOffset);
        }

        if (anchorButton != null) {
            anchorButton.setMessage(getAnchorButtonText(next));
        }
    }

    /**
     * Steps to the next preset and writes its flags into the config. Example: with six presets,
     * index 5 wraps to 0, and from -1 (custom) it goes to 0.
     */
    private void cyclePreset() {
        if (availablePresets.isEmpty()) return;
        
        currentPresetIndex = (currentPresetIndex + 1) % availablePresets.size();
        applyPreset(availablePresets.get(currentPresetIndex));
        
        if (presetButton != null) {
            presetButton.setMessage(getPresetButtonText());
        }
        // The applied preset may have changed the title flag, so the title label is re-read from
        // the config.
        if (titleToggleButton != null) {
            boolean showTitle = ClientConfig.SHOW_MACHINE_TITLE == null || ClientConfig.SHOW_MACHINE_TITLE.get();
            titleToggleButton.setMessage(getTitleButtonText(showTitle));
        }
    }

    /**
     * Every non-compact preset writes the full set of flags, including storage capacity and
     * time-to-full. MINIMALIST_BAR only switches compact mode on and leaves the other flags as
     * they were, so moving on to the next preset overwrites them all again.
     */
    private void applyPreset(PresetType preset) {
        switch (preset) {
            case FULL_DIAGNOSTIC -> {
                setSafe(ClientConfig.COMPACT_MODE, false);
                setSafe(ClientConfig.SHOW_MACHINE_TITLE, true);
                setSafe(ClientConfig.SHOW_STATUS_BADGE, true);
                setSafe(ClientConfig.SHOW_ITEMS_THROUGHPUT, true);
                setSafe(ClientConfig.SHOW_FLUIDS_THROUGHPUT, true);
                // Mekanism and Create flags follow whether each mod is loaded, which is what
                // matchesPreset expects for this preset.
                setSafe(ClientConfig.SHOW_CHEMICALS_THROUGHPUT, MekanismChemicalInspector.isMekanismLoaded());
                setSafe(ClientConfig.SHOW_SPEED, CreateKineticInspector.isCreateLoaded());
                setSafe(ClientConfig.SHOW_ROTATION_DIRECTION, CreateKineticInspector.isCreateLoaded());
                setSafe(ClientConfig.SHOW_NETWORK_STRESS, CreateKineticInspector.isCreateLoaded());
                setSafe(ClientConfig.SHOW_HEADROOM, CreateKineticInspector.isCreateLoaded());
                setSafe(ClientConfig.SHOW_LOCAL_IMPACT, false);
                setSafe(ClientConfig.SHOW_ENERGY_FE, true);
                setSafe(ClientConfig.SHOW_SIDES, true);
                setSafe(ClientConfig.SHOW_STORAGE_CAPACITY, true);
                setSafe(ClientConfig.SHOW_TIME_TO_FULL, true);
            }
            case MINIMALIST_BAR -> {
                setSafe(ClientConfig.COMPACT_MODE, true);
            }
            case CREATE_ONLY -> {
                setSafe(ClientConfig.COMPACT_MODE, false);
                setSafe(ClientConfig.SHOW_MACHINE_TITLE, true);
                setSafe(ClientConfig.SHOW_STATUS_BADGE, true);
                setSafe(ClientConfig.SHOW_ITEMS_THROUGHPUT, false);
                setSafe(ClientConfig.SHOW_FLUIDS_THROUGHPUT, false);
                setSafe(ClientConfig.SHOW_CHEMICALS_THROUGHPUT, false);
                setSafe(ClientConfig.SHOW_SPEED, true);
                setSafe(ClientConfig.SHOW_ROTATION_DIRECTION, true);
                setSafe(ClientConfig.SHOW_NETWORK_STRESS, true);
                setSafe(ClientConfig.SHOW_HEADROOM, true);
                setSafe(ClientConfig.SHOW_LOCAL_IMPACT, false);
                setSafe(ClientConfig.SHOW_ENERGY_FE, false);
                setSafe(ClientConfig.SHOW_SIDES, false);
                setSafe(ClientConfig.SHOW_STORAGE_CAPACITY, false);
                setSafe(ClientConfig.SHOW_TIME_TO_FULL, false);
            }
            case CHEMICALS_ONLY -> {
                setSafe(ClientConfig.COMPACT_MODE, false);
                setSafe(ClientConfig.SHOW_MACHINE_TITLE, true);
                setSafe(ClientConfig.SHOW_STATUS_BADGE, true);
                setSafe(ClientConfig.SHOW_ITEMS_THROUGHPUT, false);
                setSafe(ClientConfig.SHOW_FLUIDS_THROUGHPUT, false);
                setSafe(ClientConfig.SHOW_CHEMICALS_THROUGHPUT, true);
                setSafe(ClientConfig.SHOW_SPEED, false);
                setSafe(ClientConfig.SHOW_ROTATION_DIRECTION, false);
                setSafe(ClientConfig.SHOW_NETWORK_STRESS, false);
                setSafe(ClientConfig.SHOW_HEADROOM, false);
                setSafe(ClientConfig.SHOW_LOCAL_IMPACT, false);
                setSafe(ClientConfig.SHOW_ENERGY_FE, false);
                setSafe(ClientConfig.SHOW_SIDES, true);
                setSafe(ClientConfig.SHOW_STORAGE_CAPACITY, false);
                setSafe(ClientConfig.SHOW_TIME_TO_FULL, false);
            }
            case ENERGY_ONLY -> {
                setSafe(ClientConfig.COMPACT_MODE, false);
                setSafe(ClientConfig.SHOW_MACHINE_TITLE, true);
                setSafe(ClientConfig.SHOW_STATUS_BADGE, true);
                setSafe(ClientConfig.SHOW_ITEMS_THROUGHPUT, false);
                setSafe(ClientConfig.SHOW_FLUIDS_THROUGHPUT, false);
                setSafe(ClientConfig.SHOW_CHEMICALS_THROUGHPUT, false);
                setSafe(ClientConfig.SHOW_SPEED, false);
                setSafe(ClientConfig.SHOW_ROTATION_DIRECTION, false);
                setSafe(ClientConfig.SHOW_NETWORK_STRESS, false);
                setSafe(ClientConfig.SHOW_HEADROOM, false);
                setSafe(ClientConfig.SHOW_LOCAL_IMPACT, false);
                setSafe(ClientConfig.SHOW_ENERGY_FE, true);
                setSafe(ClientConfig.SHOW_SIDES, false);
                setSafe(ClientConfig.SHOW_STORAGE_CAPACITY, false);
                setSafe(ClientConfig.SHOW_TIME_TO_FULL, false);
            }
            case ITEMS_ONLY -> {
                setSafe(ClientConfig.COMPACT_MODE, false);
                setSafe(ClientConfig.SHOW_MACHINE_TITLE, true);
                setSafe(ClientConfig.SHOW_STATUS_BADGE, true);
                setSafe(ClientConfig.SHOW_ITEMS_THROUGHPUT, true);
                setSafe(ClientConfig.SHOW_FLUIDS_THROUGHPUT, false);
                setSafe(ClientConfig.SHOW_CHEMICALS_THROUGHPUT, false);
                setSafe(ClientConfig.SHOW_SPEED, false);
                setSafe(ClientConfig.SHOW_ROTATION_DIRECTION, false);
                setSafe(ClientConfig.SHOW_NETWORK_STRESS, false);
                setSafe(ClientConfig.SHOW_HEADROOM, false);
                setSafe(ClientConfig.SHOW_LOCAL_IMPACT, false);
                setSafe(ClientConfig.SHOW_ENERGY_FE, false);
                setSafe(ClientConfig.SHOW_SIDES, true);
                setSafe(ClientConfig.SHOW_STORAGE_CAPACITY, true);
                setSafe(ClientConfig.SHOW_TIME_TO_FULL, true);
            }
            case FLUIDS_ONLY -> {
                setSafe(ClientConfig.COMPACT_MODE, false);
                setSafe(ClientConfig.SHOW_MACHINE_TITLE, true);
                setSafe(ClientConfig.SHOW_STATUS_BADGE, true);
                setSafe(ClientConfig.SHOW_ITEMS_THROUGHPUT, false);
                setSafe(ClientConfig.SHOW_FLUIDS_THROUGHPUT, true);
                setSafe(ClientConfig.SHOW_CHEMICALS_THROUGHPUT, false);
                setSafe(ClientConfig.SHOW_SPEED, false);
                setSafe(ClientConfig.SHOW_ROTATION_DIRECTION, false);
                setSafe(ClientConfig.SHOW_NETWORK_STRESS, false);
                setSafe(ClientConfig.SHOW_HEADROOM, false);
                setSafe(ClientConfig.SHOW_LOCAL_IMPACT, false);
                setSafe(ClientConfig.SHOW_ENERGY_FE, false);
                setSafe(ClientConfig.SHOW_SIDES, true);
                setSafe(ClientConfig.SHOW_STORAGE_CAPACITY, true);
                setSafe(ClientConfig.SHOW_TIME_TO_FULL, true);
            }
        }
    }

    /**
     * Writes the value only when the config entry exists; null entries are skipped without error.
     */
    private static void setSafe(Config.Value<Boolean> config, boolean val) {
        if (config != null) {
            config.set(val);
        }
    }

    /**
     * Builds fixed preview values. Mekanism and Create fields are zero or empty, with their
     * availability flags false, when the mod is absent. A new object is made every frame and on
     * every left click.
     */
    private TelemetryData createSampleTelemetryData() {
        boolean hasCreate = CreateKineticInspector.isCreateLoaded();
        boolean hasMek = MekanismChemicalInspector.isMekanismLoaded();
        
        // The 18 entries form blocks of six indexed by Direction ordinal; the first block gets a
        // value at DOWN (index 0) and the second at NORTH (6 + 2 = 8).
        float[] sampleSides = new float[18];
        sampleSides[Direction.DOWN.ordinal()] = 8.5f;
        sampleSides[6 + Direction.NORTH.ordinal()] = 250.0f;
        
        boolean hasAe2 = AE2NetworkInspector.isAE2Loaded();
        
        return new TelemetryData(
            12.5f, true,
            250.0f, true,
            "Water", 2500L, 10000L,
            1500f, true,
            hasMek ? 50f : 0f, hasMek,
            hasMek ? "Hydrogen" : "", hasMek ? 500L : 0L, hasMek ? 1000L : 0L,
            hasCreate ? 128f : 0f, hasCreate ? 8192f : 0f, hasCreate ? 65536f : 0f, hasCreate ? 256f : 0f, hasCreate,
            CreateKineticInspector.RotationDirection.CLOCKWISE,
            TelemetryData.BottleneckState.OPTIMAL,
            new IntArrayList(),
            new IntArrayList(),
            sampleSides,
            (short) 0,
            hasAe2, -3400f, 3400f, 450f, 2, 164000.0, 200000.0, (byte) AE2NetworkInspector.AE2StabilityState.STABLE.ordinal(),
            false, 3, 8, 1450L, 3456L, 12.5f, (byte)1,
            null, com.pelvatec.machinemetrics.telemetry.DirectionalIo.NONE, TelemetryData.BottleneckState.IDLE, 0f
        );
    }

    /**
     * Draws the screen title and hint text unscaled, then the sample panel at the position and
     * scale the real HUD would use. The hover hint is drawn after the matrix is popped, so it
     * stays unscaled.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        // Draw screen title
        graphics.centeredText(font, title, width / 2, 8, 0xFFFFFFFF);

        // Instruction text
        graphics.centeredText(font, 
                Component.translatable("machinemetrics.hud.drag_hint"), 
                width / 2, 20, 0xFFAAAAAA);

        // Rebuilt every frame with the same helpers mouseClicked uses, so the drawn box matches
        // the clickable box.
        TelemetryData sampleData = createSampleTelemetryData();
        List<TelemetryHudRenderer.HudLine> lines = sampleHudLines(sampleData);

        // Compute sample bound box size
        int[] box = computeSampleBox(lines);
        int boxWidth = box[0];
        int boxHeight = box[1];

        // Calculate physical rendering coordinates
        int[] coords = TelemetryHudRenderer.calculateRenderCoordinates(
                boxWidth, boxHeight, width, height);
        int renderX = coords[0];
        int renderY = coords[1];

        int bgColor = ClientConfig.parseHexColor(ClientConfig.BACKGROUND_COLOR, 0x90000000);
        // Border turns white while a drag is active, otherwise it uses the configured colour or
        // the fallback passed here.
        int borderColor = isDragging ? 0xFFFFFFFF : ClientConfig.parseHexColor(ClientConfig.BORDER_COLOR, 0xFF00FFCC);

        // Apply dynamic HUD scaling matrix
        float scale = TelemetryHudRenderer.getHudScale();
        // Must stay paired with popMatrix below; anything drawn between them is scaled around the
        // render origin.
        graphics.pose().pushMatrix();
        TelemetryHudRenderer.applyHudScale(graphics, renderX, renderY, scale);

        // These must match computeSampleBox, or the text would spill past the measured box.
        int paddingX = 8;
        int paddingY = 6;
        int lineHeight = font.lineHeight + 3;

        // Draw background box
        graphics.fill(renderX, renderY, renderX + boxWidth, renderY + boxHeight, bgColor);
        graphics.outline(renderX, renderY, boxWidth, boxHeight, borderColor);

        // Draw telemetry lines
        int currentY = renderY + paddingY;
        for (TelemetryHudRenderer.HudLine line : lines) {
            graphics.text(font, line.text(), renderX + paddingX, currentY, line.color());
            currentY += lineHeight;
        }

        graphics.pose().popMatrix();

        // Draw tooltip if hovering over the drag area
        if (isMouseOverBox(mouseX, mouseY, renderX, renderY, boxWidth, boxHeight, scale)) {
            graphics.text(font, Component.translatable("machinemetrics.hud.drag_action"), 
                    renderX, renderY - 10, 0xFFFFFF55);
        }
    }

    /**
     * Falls back to a single all-hidden line when every line is hidden, so the box never collapses
     * to zero lines and stays draggable.
     */
    private List<TelemetryHudRenderer.HudLine> sampleHudLines(TelemetryData sampleData) {
        List<TelemetryHudRenderer.HudLine> lines = TelemetryHudRenderer.buildHudLines("Sample Generator", sampleData);
        if (lines.isEmpty()) {
            lines = List.of(new TelemetryHudRenderer.HudLine(Component.translatable("machinemetrics.hud.all_hidden"), 0xFFAAAAAA));
        }
        return lines;
    }

    /**
     * Width is the widest line plus 8 px on each side; height is lines times (font height + 3)
     * plus 12 minus 2. Example: two lines, widest 100, font height 9 gives 116 by 2*12 + 12 - 2 =
     * 34.
     */
    private int[] computeSampleBox(List<TelemetryHudRenderer.HudLine> lines) {
        int maxLineWidth = 0;
        for (TelemetryHudRenderer.HudLine line : lines) {
            int w = font.width(line.text());
            if (w > maxLineWidth) maxLineWidth = w;
        }
        int paddingX = 8;
        int paddingY = 6;
        int lineHeight = font.lineHeight + 3;
        int boxWidth = maxLineWidth + paddingX * 2;
        int boxHeight = lines.size() * lineHeight + paddingY * 2 - 2;
        return new int[]{boxWidth, boxHeight};
    }

    /**
     * Scales only the size, keeping the unscaled render origin as the corner, because the drawing
     * is scaled around that origin; edges count as inside. Example: a 116 by 34 box at scale 1.5
     * tests 174 by 51.
     */
    private boolean isMouseOverBox(int mouseX, int mouseY, int boxX, int boxY, int boxWidth, int boxHeight, float scale) {
        int scaledW = Math.round(boxWidth * scale);
        int scaledH = Math.round(boxHeight * scale);
        return mouseX >= boxX && mouseX <= boxX + scaledW &&
               mouseY >= boxY && mouseY <= boxY + scaledH;
    }

    /**
     * Only the left button can start a drag. The box test runs before super, so a press inside the
     * box wins over any button beneath it and the event is consumed.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();

        if (button == 0) {
            TelemetryData sampleData = createSampleTelemetryData();
            List<TelemetryHudRenderer.HudLine> lines = sampleHudLines(sampleData);
            int[] box = computeSampleBox(lines);
            int[] coords = TelemetryHudRenderer.calculateRenderCoordinates(box[0], box[1], width, height);
            int renderX = coords[0];
            int renderY = coords[1];

            if (isMouseOverBox((int) mouseX, (int) mouseY, renderX, renderY, box[0], box[1], TelemetryHudRenderer.getHudScale())) {
                isDragging = true;
                // Mouse coordinates are truncated to whole pixels here and in mouseDragged, so
                // deltas are integer differences.
                dragMouseStartX = (int) mouseX;
                dragMouseStartY = (int) mouseY;
                // A missing offset entry starts from 10, the corner-anchor default.
                dragInitialOffsetX = ClientConfig.HUD_X_OFFSET != null ? ClientConfig.HUD_X_OFFSET.get() : 10;
                dragInitialOffsetY = ClientConfig.HUD_Y_OFFSET != null ? ClientConfig.HUD_Y_OFFSET.get() : 10;
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Any left release ends the drag, wherever the pointer is, and the event still goes to super
     * for the widgets.
     */
    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == 0) {
            isDragging = false;
        }
        return super.mouseReleased(event);
    }

    /**
     * Offset equals the initial offset plus total travel, with the sign reversed on axes measured
     * from the right or bottom edge. Example: TOP_RIGHT, initial X 10, mouse moved 30 px right
     * gives X offset -20 and moves the panel right.
     */
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        double mouseX = event.x();
        double mouseY = event.y();

        if (isDragging) {
            int deltaX = (int) mouseX - dragMouseStartX;
            int deltaY = (int) mouseY - dragMouseStartY;

            // Compute raw coordinate offsets
            ClientConfig.HudAnchor anchor = ClientConfig.HUD_ANCHOR != null ? 
                    ClientConfig.HUD_ANCHOR.get() : ClientConfig.HudAnchor.TOP_LEFT;
            
            int newOffsetX = dragInitialOffsetX;
            int newOffsetY = dragInitialOffsetY;

            switch (anchor) {
                case TOP_LEFT -> {
                    newOffsetX = dragInitialOffsetX + deltaX;
                    newOffsetY = dragInitialOffsetY + deltaY;
                }
                case TOP_RIGHT -> {
                    newOffsetX = dragInitialOffsetX - deltaX;
                    newOffsetY = dragInitialOffsetY + deltaY;
                }
                case BOTTOM_LEFT -> {
                    newOffsetX = dragInitialOffsetX + deltaX;
                    newOffsetY = dragInitialOffsetY - deltaY;
                }
                case BOTTOM_RIGHT -> {
                    newOffsetX = dragInitialOffsetX - deltaX;
                    newOffsetY = dragInitialOffsetY - deltaY;
                }
                case CROSSHAIR -> {
                    // Offsets follow the mouse movement directly in crosshair mode
                    newOffsetX = dragInitialOffsetX + deltaX;
                    newOffsetY = dragInitialOffsetY + deltaY;
                }
            }

            // Clamp values to protect against overflow or screen escape
            newOffsetX = clampOffset(newOffsetX);
            newOffsetY = clampOffset(newOffsetY);

            // Offsets are written to the live config on every drag event, so the next frame draws
            // the panel there; writing to disk waits for persistConfig.
            if (ClientConfig.HUD_X_OFFSET != null) {
                ClientConfig.HUD_X_OFFSET.set(newOffsetX);
            }
            if (ClientConfig.HUD_Y_OFFSET != null) {
                ClientConfig.HUD_Y_OFFSET.set(newOffsetY);
            }

            // Consumes the drag so widgets underneath do not also react to it.
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    /**
     * Limits an offset to the range -4000 to 4000 inclusive.
     */
    private static int clampOffset(int value) {
        return Math.max(-4000, Math.min(4000, value));
    }

    @Override
    public void onClose() {
        // Saves before switching screens, so the previous screen sees the config already written.
        persistConfig();
        if (minecraft != null && lastScreen != null) {
            minecraft.setScreen(lastScreen);
        } else {
            super.onClose();
        }
    }

    @Override
    public void removed() {
        // Also saves here to cover ways of leaving the screen that skip onClose; after a normal
        // close this writes the same values a second time.
        super.removed();
        persistConfig();
    }

    /**
     * Skips saving when the spec is null; any Throwable from the save is logged and swallowed, so
     * closing the screen never fails because of it.
     */
    private void persistConfig() {
        if (ClientConfig.SPEC != null) {
            try {
                ClientConfig.SPEC.save();
            } catch (Throwable t) {
                LogUtils.getLogger().warn("[Machinemetrics] Failed to save HUD position config", t);
            }
        }
    }

    /**
     * Returning false keeps the game running behind this screen instead of pausing it.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
