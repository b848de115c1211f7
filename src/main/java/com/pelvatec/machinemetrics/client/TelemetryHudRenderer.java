/*
 * Draws the telemetry HUD panel and runs the client's per-tick HUD work. renderHud picks the
 * target (the pinned block, else the inspectable block under the crosshair), stores the client
 * sampler's reading in ClientTelemetryCache and draws what the cache holds, either as the compact
 * template line or as the lines of buildHudLines. The box layout (paddings 8 and 6, line height
 * font height + 3), the anchor maths and the scaling about the box corner are shared with
 * HudPositionScreen's preview. onClientTick reads the two key mappings, keeps the pin valid and
 * polled, and asks the server about the aimed block once per tick.
 */
package com.pelvatec.machinemetrics.client;

import com.pelvatec.machinemetrics.compat.ae2.AE2NetworkInspector;
import com.pelvatec.machinemetrics.compat.infohud.InfoHudDetector;
import com.pelvatec.machinemetrics.config.ClientConfig;
import com.pelvatec.machinemetrics.platform.Services;
import com.pelvatec.machinemetrics.telemetry.DirectionalIo;
import com.pelvatec.machinemetrics.telemetry.TelemetryData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * All members are static and the class holds no state; renderHud (every frame) and onClientTick
 * (every tick) share data only through PinnedTargetManager, ClientTelemetryCache and ClientConfig.
 */
public class TelemetryHudRenderer {

    /**
     * One drawn row; color is passed unchanged to graphics.text as that row's text colour, so each
     * metric keeps its own colour inside one box.
     */
    public record HudLine(Component text, int color) {}

    /** The loader's client sampler: reads one block, seen from the aimed face. */
    @FunctionalInterface
    public interface ClientSampler {
        /**
         * renderHud calls this every frame for the current target, so it runs at frame rate rather
         * than tick rate.
         */
        TelemetryData sample(BlockPos pos, Direction face);
    }

    /**
     * Returns without drawing when the HUD is switched off, there is no player or level, no
     * target, the data carries no metric, or every line is hidden.
     */
    public static void renderHud(GuiGraphicsExtractor graphics, ClientSampler sampler) {
        Minecraft mc = Minecraft.getInstance();
        if (!ClientConfig.HUD_ENABLED.get() || mc.player == null || mc.level == null) return;
        // When pinned, hit stays null and position, face and name all come from
        // PinnedTargetManager; otherwise all three come from the crosshair ray, with the name
        // looked up in the level each frame.
        boolean pinned = PinnedTargetManager.isPinned();
        BlockHitResult hit = pinned ? null : aimedBlock(mc);
        if (!pinned && hit == null) return;
        BlockPos pos = pinned ? PinnedTargetManager.getPinnedPos() : hit.getBlockPos();
        Direction face = pinned ? PinnedTargetManager.getPinnedFace() : hit.getDirection();
        String name = pinned ? PinnedTargetManager.getPinnedMachineName() : MetricResolver.getBlockOrMachineName(mc.level, pos);

        // put keeps a fresh server answer, so get returns that when there is one.
        ClientTelemetryCache.put(pos, sampler.sample(pos, face));
        TelemetryData data = ClientTelemetryCache.get(pos);
        // Only these seven flags are checked, so a reading whose categories are all
        // server-disabled, or that carries only targeted-face or side data, draws no panel even
        // though buildHudLines would give it lines.
        if (!data.hasItems() && !data.hasFluids() && !data.hasEnergy() && !data.hasChemicals()
                && !data.hasKinetic() && !data.hasAe2Network() && !data.hasStorage()) return;

        // Compact mode gives exactly one line in the header colour; its ETA comes from the cache
        // for this position, while the full layout works out its ETA from the data itself.
        List<HudLine> lines = ClientConfig.COMPACT_MODE.get()
                ? List.of(new HudLine(Component.literal(MetricResolver.resolveTemplate(ClientConfig.COMPACT_TEMPLATE.get(),
                        name, data, ClientTelemetryCache.getEta(pos))), ClientConfig.parseHexColor(ClientConfig.COLOR_HEADER, 0x00FFCC)))
                : buildHudLines(name, data);
        // Reached when buildHudLines hides every line through its config toggles.
        if (lines.isEmpty()) return;

        // Same box as HudPositionScreen's preview: widest line plus 8 px each side, 6 px top and
        // bottom padding minus the last line's 2 px gap.
        Font font = mc.font;
        // Example with a 9 px font: lineHeight is 12, so four lines give 4 * 12 + 12 - 2 = 58 px
        // of box height.
        int lineHeight = font.lineHeight + 3;
        int boxWidth = 0;
        for (HudLine line : lines) boxWidth = Math.max(boxWidth, font.width(line.text()));
        boxWidth += 8 * 2;
        int boxHeight = lines.size() * lineHeight + 6 * 2 - 2;
        // The unscaled size goes in; calculateRenderCoordinates applies the HUD scale itself when
        // it places the right and bottom anchors.
        int[] coords = calculateRenderCoordinates(boxWidth, boxHeight, graphics.guiWidth(), graphics.guiHeight());
        int x = coords[0];
        int y = coords[1];

        // Push and pop keep the HUD scale from reaching whatever the GUI draws after this panel.
        graphics.pose().pushMatrix();
        // The scale is applied about the box's own top-left corner, so the anchored corner stays
        // where calculateRenderCoordinates put it and only the far edges move.
        applyHudScale(graphics, x, y, getHudScale());
        graphics.fill(x, y, x + boxWidth, y + boxHeight, ClientConfig.parseHexColor(ClientConfig.BACKGROUND_COLOR, 0x90000000));
        // The border turns to the pinned colour (gold by default) whenever a target is pinned,
        // which is how a pinned panel is told apart from the aimed one.
        graphics.outline(x, y, boxWidth, boxHeight, pinned
                ? ClientConfig.parseHexColor(ClientConfig.PINNED_BORDER_COLOR, 0xFFFFD700)
                : ClientConfig.parseHexColor(ClientConfig.BORDER_COLOR, 0xFF00FFCC));
        // Text starts inside the same 8 px side and 6 px top padding that the box size was
        // computed with.
        int lineY = y + 6;
        for (HudLine line : lines) {
            graphics.text(font, line.text(), x + 8, lineY, line.color());
            lineY += lineHeight;
        }
        graphics.pose().popMatrix();
    }

    /**
     * One line per metric the data carries and the config shows, in display order. A category the
     * server disabled keeps its lines, with the "disabled by server" label as the value. Empty when
     * every line is hidden.
     */
    public static List<HudLine> buildHudLines(String machineName, TelemetryData data) {
        List<HudLine> lines = new ArrayList<>();
        // hideRedundant drops only the item, fluid and energy lines; chemicals, kinetic, AE2,
        // storage and side lines ignore it.
        boolean infoHud = InfoHudDetector.isInfoHudPresent();
        boolean hideRedundant = infoHud && ClientConfig.AUTO_HIDE_REDUNDANT_WITH_INFOHUD.get();

        if (ClientConfig.SHOW_MACHINE_TITLE.get() && !(infoHud && ClientConfig.AUTO_HIDE_TITLE_WITH_INFO_MODS.get())) {
            lines.add(new HudLine(Component.literal(machineName), ClientConfig.parseHexColor(ClientConfig.COLOR_HEADER, 0x00FFCC)));
        }
        // The badge text and its colour both follow data.bottleneckState().
        if (ClientConfig.SHOW_STATUS_BADGE.get()) {
            lines.add(new HudLine(Component.literal("[").append(ClientTelemetryCache.getStateComponent(data.bottleneckState()))
                    .append(Component.literal("]")), ClientTelemetryCache.getStatusColor(data.bottleneckState())));
        }

        // Each category line appears either when the data has that metric or when the server
        // disabled it, so a disabled category still shows its label.
        if (!hideRedundant && ClientConfig.SHOW_ITEMS_THROUGHPUT.get() && (data.hasItems() || data.isItemsDisabledByServer())) {
            lines.add(row("machinemetrics.metrics.items", data.isItemsDisabledByServer(),
                    MetricResolver.formatItemRate(data.itemThroughput()), ClientConfig.parseHexColor(ClientConfig.COLOR_ITEMS, 0xFFD54F)));
        }
        if (!hideRedundant && ClientConfig.SHOW_FLUIDS_THROUGHPUT.get() && (data.hasFluids() || data.isFluidsDisabledByServer())) {
            // The fluid name and a trailing space come first only when the name is non-empty,
            // followed by amount over capacity, " | " and the rate.
            lines.add(row("machinemetrics.metrics.fluids", data.isFluidsDisabledByServer(),
                    (data.fluidName().isEmpty() ? "" : data.fluidName() + " ")
                            + MetricResolver.formatVolumeWithCapacity(data.fluidAmount(), data.fluidCapacity())
                            + " | " + MetricResolver.formatFluidRate(data.fluidThroughput()),
                    ClientConfig.parseHexColor(ClientConfig.COLOR_FLUIDS, 0x4FC3F7)));
        }
        if (!hideRedundant && ClientConfig.SHOW_ENERGY_FE.get() && (data.hasEnergy() || data.isEnergyDisabledByServer())) {
            // The colour follows the sign of the delta: above zero uses the positive colour, below
            // zero the negative colour, and exactly 0 the neutral colour.
            float delta = data.energyDelta();
            lines.add(row("machinemetrics.metrics.energy", data.isEnergyDisabledByServer(), ClientTelemetryCache.formatEnergyRate(delta),
                    delta > 0 ? ClientConfig.parseHexColor(ClientConfig.COLOR_ENERGY_POSITIVE, 0x69F0AE)
                            : delta < 0 ? ClientConfig.parseHexColor(ClientConfig.COLOR_ENERGY_NEGATIVE, 0xFF5252)
                            : ClientConfig.parseHexColor(ClientConfig.COLOR_ENERGY_NEUTRAL, 0xE040FB)));
        }
        if (ClientConfig.SHOW_CHEMICALS_THROUGHPUT.get() && (data.hasChemicals() || data.isChemicalsDisabledByServer())) {
            lines.add(row("machinemetrics.metrics.chemicals", data.isChemicalsDisabledByServer(),
                    (data.chemicalName().isEmpty() ? "" : data.chemicalName() + " ")
                            + MetricResolver.formatVolumeWithCapacity(data.chemicalAmount(), data.chemicalCapacity())
                            + " | " + MetricResolver.formatChemicalRate(data.chemicalThroughput()),
                    ClientConfig.parseHexColor(ClientConfig.COLOR_CHEMICALS, 0xAEEA00)));
        }

        // Kinetic has no category-wide toggle; each of its five lines has its own, and all of them
        // share one colour and the same disabled flag.
        if (data.hasKinetic() || data.isKineticDisabledByServer()) {
            boolean off = data.isKineticDisabledByServer();
            int kineticColor = ClientConfig.parseHexColor(ClientConfig.COLOR_KINETIC, 0xFF9E59);
            if (ClientConfig.SHOW_SPEED.get()) lines.add(row("machinemetrics.metrics.speed", off,
                    MetricResolver.formatCompactNumber(Math.abs(data.kineticSpeed())) + " RPM", kineticColor));
            if (ClientConfig.SHOW_ROTATION_DIRECTION.get()) lines.add(row("machinemetrics.metrics.direction", off,
                    MetricResolver.resolveRotationDirection(data.kineticDirection(), data.kineticSpeed()), kineticColor));
            if (ClientConfig.SHOW_LOCAL_IMPACT.get()) lines.add(row("machinemetrics.metrics.stress_impact", off,
                    MetricResolver.formatCompactNumber(data.kineticBlockStress()) + " SU", kineticColor));
            if (ClientConfig.SHOW_NETWORK_STRESS.get()) lines.add(row("machinemetrics.metrics.stress", off,
                    MetricResolver.formatCompactNumber(data.kineticStress()) + " / "
                            + MetricResolver.formatCompactNumber(data.kineticCapacity()) + " SU", kineticColor));
            if (ClientConfig.SHOW_HEADROOM.get()) lines.add(row("machinemetrics.metrics.headroom", off,
                    MetricResolver.formatHeadroom(data.kineticCapacity() - data.kineticStress()) + " SU", kineticColor));
        }

        if (data.hasAe2Network() || data.isAe2DisabledByServer()) {
            boolean off = data.isAe2DisabledByServer();
            // The stability read here also picks the line colour: BROWNOUT gets the brownout
            // colour, and every other state gets the power colour.
            AE2NetworkInspector.AE2StabilityState stability = AE2NetworkInspector.AE2StabilityState.fromOrdinal(data.aeStabilityState());
            int aeColor = stability == AE2NetworkInspector.AE2StabilityState.BROWNOUT
                    ? ClientConfig.parseHexColor(ClientConfig.COLOR_AE2_BROWNOUT, 0xFF3333)
                    : ClientConfig.parseHexColor(ClientConfig.COLOR_AE2_POWER, 0xA259FF);
            if (ClientConfig.SHOW_AE2_POWER.get()) {
                // The unit is chosen as resolveTemplate chooses it; 2 FE = 1 AE.
                String unit = ClientConfig.AE2_POWER_UNIT.get();
                // AUTO defers to the unit selected on the client; any other setting means FE only
                // when it equals "FE" ignoring case and AE otherwise. In FE, 1000 AE stored is
                // shown as 2000 FE.
                boolean fe = "AUTO".equalsIgnoreCase(unit)
                        ? "FE".equalsIgnoreCase(AE2NetworkInspector.getClientSelectedPowerUnit()) : "FE".equalsIgnoreCase(unit);
                float mult = fe ? 2f : 1f;
                unit = fe ? "FE" : "AE";
                // A creative network shows ∞ in place of stored and max, but its drain is still
                // printed.
                String stored = data.aeIsCreative() ? "∞" : MetricResolver.formatCompactNumber((float) data.aeStoredPower() * mult)
                        + " / " + MetricResolver.formatCompactNumber((float) data.aeMaxPower() * mult);
                lines.add(row("machinemetrics.metrics.ae2_power", off, stored + " " + unit + " | "
                        + MetricResolver.formatCompactNumber(data.aePowerDrain() * mult) + " " + unit + "/t", aeColor));
            }
            if (ClientConfig.SHOW_AE2_STABILITY.get()) {
                lines.add(row("machinemetrics.metrics.ae2_stability", off, "[" + stability.name() + "]", aeColor));
            }
            // The channel line is dropped when an info HUD is present and its auto-hide option is
            // on.
            if (ClientConfig.SHOW_AE2_CHANNELS.get() && !(infoHud && ClientConfig.AUTO_HIDE_AE2_CHANNELS_WITH_INFOHUD.get())) {
                lines.add(row("machinemetrics.metrics.ae2_channels", off, data.aeUsedChannels() + " / " + data.aeMaxChannels(), aeColor));
            }
        }

        // Storage has no disabled-by-server variant: it shows only when the data has storage.
        if (data.hasStorage()) {
            if (ClientConfig.SHOW_STORAGE_CAPACITY.get()) {
                lines.add(new HudLine(Component.literal(MetricResolver.buildStorageProgressBar(data.storageCurrent(), data.storageMax(), data.isStorageInfinite())),
                        MetricResolver.getStorageBarColor(data.storageCurrent(), data.storageMax(), data.isStorageInfinite())));
            }
            // The ETA is worked out locally from the current fill, the maximum and the net rate on
            // every call.
            MetricResolver.EtaResult eta = MetricResolver.calculateEta(data.storageCurrent(), data.storageMax(), data.netRate(),
                    data.isStorageInfinite(), data.isStorageDraining());
            if (ClientConfig.SHOW_TIME_TO_FULL.get() && eta.hasEta()) {
                // FULL_IN picks the full-in text and any other ETA type picks the empty-in text;
                // the colour is taken from the ETA's seconds.
                lines.add(new HudLine(Component.translatable(eta.type() == MetricResolver.EtaType.FULL_IN
                        ? "machinemetrics.hud.storage.full_in" : "machinemetrics.hud.storage.empty_in", eta.formatted()),
                        MetricResolver.getEtaColor(eta.seconds())));
            }
        }

        // Shown only when the data names a targeted face and that face does some IO.
        if (ClientConfig.SHOW_TARGETED_FACE_IO.get() && data.targetedFace() != null && data.targetedIo() != DirectionalIo.NONE) {
            int ioColor = switch (data.targetedIo()) {
                case INPUT -> ClientConfig.parseHexColor(ClientConfig.COLOR_IO_INPUT, 0x4FC3F7);
                case OUTPUT -> ClientConfig.parseHexColor(ClientConfig.COLOR_IO_OUTPUT, 0xFFA726);
                default -> ClientConfig.parseHexColor(ClientConfig.COLOR_IO_BIDIRECTIONAL, 0xCE93D8);
            };
            TelemetryData.BottleneckState state = data.targetedState();
            // A throughput above 0.001 is printed to one decimal, so 2.345 gives " 2.3/s"; a state
            // tag is added only for states other than IDLE and OPTIMAL.
            String detail = (data.targetedThroughput() > 0.001f ? String.format(Locale.ROOT, " %.1f/s", data.targetedThroughput()) : "")
                    + (state != TelemetryData.BottleneckState.IDLE && state != TelemetryData.BottleneckState.OPTIMAL
                            ? " [" + ClientTelemetryCache.getStateComponent(state).getString() + "]" : "");
            // The line reads as an arrow, the face name in upper case, the IO label in brackets,
            // then the detail string.
            lines.add(new HudLine(Component.literal("▶ [" + data.targetedFace().getName().toUpperCase(Locale.ROOT) + "] [")
                    .append(MetricResolver.getDirectionalIoComponent(data.targetedIo())).append(Component.literal("]" + detail)), ioColor));
        }

        if (ClientConfig.SHOW_SIDES.get()) {
            int sideColor = ClientConfig.parseHexColor(ClientConfig.COLOR_SIDES, 0x69F0AE);
            // Side metrics are bit 0x20 of the server's disabled mask.
            if ((data.disabledMask() & 0x20) != 0) {
                // The value is empty because row puts the disabled label in its place.
                lines.add(row("machinemetrics.metrics.sides", true, "", sideColor));
            } else {
                // Faces are listed in Direction.values() order; a face whose three rates are all
                // 0.01 or less is skipped, so there are between zero and six side lines.
                for (Direction dir : Direction.values()) {
                    float items = data.getItemSideRate(dir);
                    float fluids = data.getFluidSideRate(dir);
                    float chemicals = data.getChemicalSideRate(dir);
                    if (items <= 0.01f && fluids <= 0.01f && chemicals <= 0.01f) continue;
                    lines.add(new HudLine(Component.literal("  └ [" + dir.getName().toUpperCase(Locale.ROOT) + "]"
                            + (items > 0.01f ? " 📦 " + MetricResolver.formatItemRate(items) : "")
                            + (fluids > 0.01f ? " 💧 " + MetricResolver.formatFluidRate(fluids) : "")
                            + (chemicals > 0.01f ? " 🧪 " + MetricResolver.formatChemicalRate(chemicals) : "")), sideColor));
                }
            }
        }
        return lines;
    }

    /** "Label: value", or "Label: disabled by server" when the server turned the category off. */
    private static HudLine row(String labelKey, boolean disabledByServer, String value, int color) {
        // Both label and value are translated and flattened to a plain string here, so the HudLine
        // is a literal that is not translated again.
        String shown = disabledByServer ? Component.translatable("machinemetrics.metrics.disabled_by_server").getString() : value;
        return new HudLine(Component.literal(Component.translatable(labelKey).getString() + ": " + shown), color);
    }

    /**
     * Top-left corner of the box. Offsets count from the anchor's own edges (the right and bottom
     * anchors measure to the scaled box's far edge); CROSSHAIR offsets count from the screen centre.
     */
    public static int[] calculateRenderCoordinates(int boxWidth, int boxHeight, int screenWidth, int screenHeight) {
        int offsetX = ClientConfig.HUD_X_OFFSET.get();
        int offsetY = ClientConfig.HUD_Y_OFFSET.get();
        // Example: screen 480 wide, box 120, scale 1.5, offset 10 gives right = 480 - 180 - 10 =
        // 290; after scaling about x = 290, the box's right edge lands at 470, 10 px from the
        // screen edge.
        int right = screenWidth - Math.round(boxWidth * getHudScale()) - offsetX;
        int bottom = screenHeight - Math.round(boxHeight * getHudScale()) - offsetY;
        return switch (ClientConfig.HUD_ANCHOR.get()) {
            case TOP_LEFT -> new int[]{offsetX, offsetY};
            case TOP_RIGHT -> new int[]{right, offsetY};
            case BOTTOM_LEFT -> new int[]{offsetX, bottom};
            case BOTTOM_RIGHT -> new int[]{right, bottom};
            // With CROSSHAIR the box's top-left corner, not its centre, sits at the screen centre
            // plus the offsets.
            case CROSSHAIR -> new int[]{screenWidth / 2 + offsetX, screenHeight / 2 + offsetY};
        };
    }

    public static float getHudScale() {
        // The config is read on every call, so a scale change takes effect on the next frame.
        return ClientConfig.HUD_SCALE.get().floatValue();
    }

    /** Scales what is drawn next about (x, y), so the box keeps its top-left corner there. */
    public static void applyHudScale(GuiGraphicsExtractor graphics, int x, int y, float scale) {
        // Moving to (x, y), scaling and moving back maps (x, y) onto itself, and (x + w, y) onto
        // (x + w * scale, y).
        graphics.pose().translate(x, y);
        graphics.pose().scale(scale, scale);
        graphics.pose().translate(-x, -y);
    }

    /** Called by both loaders once per client tick. */
    public static void onClientTick() {
        Minecraft mc = Minecraft.getInstance();
        // The while loops drain every press queued since the last tick; two presses of the toggle
        // key in one tick flip the setting twice, and the config is saved after each flip.
        while (KeyBindings.TOGGLE_HUD_KEY.consumeClick()) {
            ClientConfig.HUD_ENABLED.set(!ClientConfig.HUD_ENABLED.get());
            ClientConfig.SPEC.save();
        }
        while (KeyBindings.PIN_TARGET_KEY.consumeClick()) {
            PinnedTargetManager.togglePinCurrentTarget(mc);
        }
        PinnedTargetManager.tick(mc);
        PinnedTargetManager.pollIfDue(mc);

        // A pinned target is polled by pollIfDue; otherwise the aimed block is asked for each tick.
        if (PinnedTargetManager.isPinned() || !ClientConfig.HUD_ENABLED.get() || Services.NETWORK_SENDER == null) return;
        BlockHitResult hit = aimedBlock(mc);
        // At 20 ticks a second this sends up to 20 requests a second, which the server counts
        // against its per-second limit.
        if (hit != null) Services.NETWORK_SENDER.sendRequest(hit.getBlockPos(), hit.getDirection());
    }

    /** The block under the crosshair (spyglass-aware), or null when none or inspection is not allowed. */
    private static BlockHitResult aimedBlock(Minecraft mc) {
        // The InspectionGate check runs before the raycast, so a player who may not inspect never
        // casts a ray.
        if (mc.player == null || mc.level == null || !InspectionGate.canInspect(mc.player)) return null;
        HitResult hit = InspectionGate.performRaycast(mc);
        // The type check throws away block results of type MISS, which are still BlockHitResult
        // instances.
        return hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK ? blockHit : null;
    }
}
