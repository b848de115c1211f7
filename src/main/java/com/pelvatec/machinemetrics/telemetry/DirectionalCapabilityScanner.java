/*
 * Classifies one aimed block face as input, output or both, and labels it optimal, starved,
 * clogged or idle from the throughput and fill figures the caller passes in. scan first asks
 * inspectMekanismSideConfig, which reads a side-configuration object by reflection; any non-null
 * answer, including NONE for a disabled side, is final. Otherwise scan probes the item, fluid and
 * energy capabilities on that face only, refines item direction through WorldlyContainer slot
 * rules, and derives the bottleneck state. The scanner holds no state and reads no storage amounts
 * itself; every count and rate comes from its arguments.
 */
package com.pelvatec.machinemetrics.telemetry;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;

/**
 * Scans the targeted face of a block.
 * Inspects block capabilities and dynamic block entity config classes
 * (e.g. Mekanism side config details) to resolve directional input/output status.
 */
public final class DirectionalCapabilityScanner {
    /**
     * No instances; every entry point is static.
     */
    private DirectionalCapabilityScanner() {}

    public record TargetedResult(
        Direction face,
        DirectionalIo io,
        TelemetryData.BottleneckState state,
        float throughput
    ) {
        /**
         * Returned for missing arguments, faces with no usable capability and sides the side
         * configuration disables; it is the only result whose face is null.
         */
        public static final TargetedResult NONE = new TargetedResult(null, DirectionalIo.NONE, TelemetryData.BottleneckState.IDLE, 0f);
    }

    /**
     * Inspects the specific aiming surface of a block entity.
     */
    public static TargetedResult scan(
        Level level,
        BlockPos pos,
        Direction hitFace,
        BlockEntity blockEntity,
        float itemThroughput,
        float fluidThroughput,
        float chemicalThroughput,
        long currentItems,
        long maxItems,
        long currentFluid,
        long maxFluid,
        long currentEnergy,
        long maxEnergy
    ) {
        // blockEntity may be null; the side-config step then returns null and capability probing
        // still runs.
        if (level == null || pos == null || hitFace == null) {
            return TargetedResult.NONE;
        }

        // 1. Try Mekanism side config inspection (works even when the machine is idle)
        TargetedResult mekanismResult = inspectMekanismSideConfig(
            blockEntity, hitFace, itemThroughput, fluidThroughput, chemicalThroughput,
            currentItems, maxItems, currentFluid, maxFluid
        );
        // Null means no side configuration could be read, so probing continues;
        // TargetedResult.NONE means the face is disabled and is returned as is.
        if (mekanismResult != null) {
            return mekanismResult;
        }

        // 2. Probe the capabilities exposed on the hit face
        ResourceHandler<ItemResource> itemHandler = null;
        // Each lookup is guarded on its own, so one failing capability leaves the others usable.
        try { itemHandler = level.getCapability(Capabilities.Item.BLOCK, pos, hitFace); } catch (Throwable t) {}

        ResourceHandler<FluidResource> fluidHandler = null;
        try { fluidHandler = level.getCapability(Capabilities.Fluid.BLOCK, pos, hitFace); } catch (Throwable t) {}

        EnergyHandler energyHandler = null;
        try { energyHandler = level.getCapability(Capabilities.Energy.BLOCK, pos, hitFace); } catch (Throwable t) {}

        boolean hasItem = itemHandler != null && itemHandler.size() > 0;
        boolean hasFluid = fluidHandler != null && fluidHandler.size() > 0;
        // Energy counts only with capacity above zero, and items and fluids only with at least one
        // slot or tank.
        boolean hasEnergy = energyHandler != null && energyHandler.getCapacityAsLong() > 0;

        if (!hasItem && !hasFluid && !hasEnergy) {
            return TargetedResult.NONE;
        }

        boolean canIn = false;
        boolean canOut = false;

        // Try to determine accurate directional data from BlockEntity API if available (Vanilla Worldly)
        if (blockEntity instanceof WorldlyContainer worldly) {
            int[] slots = worldly.getSlotsForFace(hitFace);
            if (slots != null && slots.length > 0) {
                for (int slot : slots) {
                    if (worldly.canTakeItemThroughFace(slot, ItemStack.EMPTY, hitFace)) {
                        canOut = true;
                    }
                    // Item filters refuse an empty stack, so every registered item is offered, until one slot takes one.
                    if (!canIn && BuiltInRegistries.ITEM.stream().anyMatch(item -> worldly.canPlaceItemThroughFace(slot, new ItemStack(item), hitFace))) {
                        canIn = true;
                    }
                }
            }
        } else if (hasItem) {
            // Generic item capability on this face is treated as bidirectional.
            canIn = true;
            canOut = true;
        }

        // Fluid or energy on the face always makes it bidirectional, overriding a one-way result
        // from the slot rules.
        if (hasFluid) {
            canIn = true;
            canOut = true;
        }
        if (hasEnergy) {
            canIn = true;
            canOut = true;
        }

        // The caller's three rates are summed whichever kinds this face actually exposes.
        float totalFaceThroughput = itemThroughput + fluidThroughput + chemicalThroughput;

        DirectionalIo io;
        if (canIn && canOut) {
            io = DirectionalIo.BIDIRECTIONAL;
        } else if (canIn) {
            io = DirectionalIo.INPUT;
        } else if (canOut) {
            io = DirectionalIo.OUTPUT;
        } else {
            return TargetedResult.NONE;
        }

        TelemetryData.BottleneckState state;
        // A combined rate above 0.001 counts as flowing, whatever the direction or fill level.
        if (totalFaceThroughput > 0.001f) {
            state = TelemetryData.BottleneckState.OPTIMAL;
        } else {
            switch (io) {
                case INPUT:
                    // Starved when any exposed kind is empty, for example an item handler holding
                    // zero items even while fluid is present.
                    boolean isEmpty = (hasItem && currentItems == 0) ||
                                      (hasFluid && currentFluid == 0) ||
                                      (hasEnergy && currentEnergy == 0);
                    state = isEmpty ? TelemetryData.BottleneckState.STARVED : TelemetryData.BottleneckState.IDLE;
                    break;
                case OUTPUT:
                    // Clogged above 90% of item or fluid capacity, with energy ignored and a zero
                    // max skipping that kind to avoid dividing by zero. Example: 58 of 64 items is
                    // 0.906, so clogged; 57 of 64 is 0.891, so idle.
                    boolean isClogged = (hasItem && maxItems > 0 && (float) currentItems / maxItems > 0.9f) ||
                                        (hasFluid && maxFluid > 0 && (float) currentFluid / maxFluid > 0.9f);
                    state = isClogged ? TelemetryData.BottleneckState.CLOGGED : TelemetryData.BottleneckState.IDLE;
                    break;
                case BIDIRECTIONAL:
                    // Bidirectional faces use the same 90% test as output faces.
                    boolean isBiClogged = (hasItem && maxItems > 0 && (float) currentItems / maxItems > 0.9f) ||
                                        (hasFluid && maxFluid > 0 && (float) currentFluid / maxFluid > 0.9f);
                    if (isBiClogged) {
                        state = TelemetryData.BottleneckState.CLOGGED;
                    } else {
                        state = TelemetryData.BottleneckState.IDLE;
                    }
                    break;
                default:
                    state = TelemetryData.BottleneckState.IDLE;
                    break;
            }
        }

        return new TargetedResult(hitFace, io, state, totalFaceThroughput);
    }

    /**
     * Inspects Mekanism's side configuration to retrieve side I/O details.
     * This allows side-configuration matching even when the machine is
     * turned off or has zero active flow.
     */
    private static TargetedResult inspectMekanismSideConfig(
        BlockEntity blockEntity,
        Direction hitFace,
        float itemThroughput,
        float fluidThroughput,
        float chemicalThroughput,
        long currentItems,
        long maxItems,
        long currentFluid,
        long maxFluid
    ) {
        // Null tells scan that no side configuration could be read, so it falls back to capability
        // probing.
        if (blockEntity == null || hitFace == null) return null;
        try {
            boolean hasMekInput = false;
            boolean hasMekOutput = false;
            boolean inspectedAnyConfig = false;

            // Find the block entity's no-arg "getConfig" method
            Class<?> beClass = blockEntity.getClass();
            Method getConfigMethod = null;
            // getMethods lists public methods only, inherited ones included; the first no-arg
            // getConfig found is used, whatever class declares it.
            for (Method m : beClass.getMethods()) {
                if (m.getName().equals("getConfig") && m.getParameterCount() == 0) {
                    getConfigMethod = m;
                    break;
                }
            }

            if (getConfigMethod == null) {
                return null;
            }

            Object configComponent = getConfigMethod.invoke(blockEntity);
            if (configComponent == null) {
                return null;
            }

            // Load the Mekanism config classes reflectively
            ClassLoader cl = beClass.getClassLoader();
            // Classes are looked up through the block entity's own loader without running static
            // initializers; if any is absent, the exception is caught at the end and null is
            // returned.
            Class<?> tileConfigCls = Class.forName("mekanism.common.tile.component.TileComponentConfig", false, cl);
            Class<?> transTypeCls = Class.forName("mekanism.common.lib.transmitter.TransmissionType", false, cl);
            Class<?> relSideCls = Class.forName("mekanism.api.RelativeSide", false, cl);

            // Determine block facing (horizontal facing state property)
            Direction facing = Direction.NORTH;
            // Falls back to NORTH when the state has neither facing property or reading it throws.
            try {
                BlockState state = blockEntity.getBlockState();
                if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                    facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
                } else if (state.hasProperty(BlockStateProperties.FACING)) {
                    facing = state.getValue(BlockStateProperties.FACING);
                }
            } catch (Throwable ignored) {}

            // Convert absolute face to RelativeSide via RelativeSide.byDirections(facing, hitFace)
            Method byDirections = relSideCls.getMethod("byDirections", Direction.class, Direction.class);
            // byDirections is static, hence the null receiver; it maps the absolute hit face into
            // the machine's own frame using the facing found above.
            Object relativeSide = byDirections.invoke(null, facing, hitFace);

            // Query the side configuration for the relevant TransmissionTypes
            Method getConfigForTrans = tileConfigCls.getMethod("getConfig", transTypeCls);
            // Every transmission constant is filtered by name, so only the listed names are
            // queried and any listed name the enum lacks is simply never matched.
            Object[] transConstants = transTypeCls.getEnumConstants();
            if (transConstants != null && relativeSide != null) {
                for (Object trans : transConstants) {
                    // Limit to ITEM, FLUID, GAS, INFUSION, PIGMENT, SLURRY, CHEMICAL and ENERGY
                    String tName = trans.toString();
                    if (tName.equals("ITEM") || tName.equals("FLUID") || tName.equals("GAS") || tName.equals("INFUSION") || tName.equals("PIGMENT") || tName.equals("SLURRY") || tName.equals("CHEMICAL") || tName.equals("ENERGY")) {
                        // Failures are caught per transmission type, so one unreadable type does
                        // not discard flags already set by others.
                        try {
                            Object configInfo = getConfigForTrans.invoke(configComponent, trans);
                            if (configInfo != null) {
                                Method getDataType = configInfo.getClass().getMethod("getDataType", relSideCls);
                                Object dataType = getDataType.invoke(configInfo, relativeSide);
                                if (dataType != null) {
                                    inspectedAnyConfig = true;
                                    // Matching is by substring on the uppercased name, so test
                                    // order matters: INPUT_OUTPUT contains both INPUT and OUTPUT
                                    // and must be checked first, and a name containing NONE is
                                    // skipped even if it also names a direction.
                                    String name = dataType.toString().toUpperCase();
                                    if (name.contains("NONE") || name.contains("EMPTY") || name.contains("DISABLED")) {
                                        continue; // Disabled / NONE
                                    } else if (name.contains("INPUT_OUTPUT") || name.contains("BIDIRECTIONAL") || name.contains("BOTH")) {
                                        hasMekInput = true;
                                        hasMekOutput = true;
                                    } else if (name.contains("INPUT") || name.contains("PULL")) {
                                        hasMekInput = true;
                                    } else if (name.contains("OUTPUT") || name.contains("PUSH") || name.contains("EJECT")) {
                                        hasMekOutput = true;
                                    }
                                }
                            }
                        } catch (Throwable ignored) {}
                    }
                }
            }

            // Also true when every returned data type matched no keyword, since only a matched
            // input or output name sets a flag.
            if (inspectedAnyConfig && !hasMekInput && !hasMekOutput) {
                // The side is explicitly disabled via Mekanism machine side configuration
                return TargetedResult.NONE;
            }

            if (hasMekInput || hasMekOutput) {
                DirectionalIo io;
                if (hasMekInput && hasMekOutput) io = DirectionalIo.BIDIRECTIONAL;
                else if (hasMekInput) io = DirectionalIo.INPUT;
                else io = DirectionalIo.OUTPUT;

                // Unlike scan, starvation here needs both items and fluid at zero, clogging is
                // tested only for OUTPUT, and a bidirectional side with no flow is always IDLE.
                float totalRate = itemThroughput + fluidThroughput + chemicalThroughput;
                TelemetryData.BottleneckState state;
                if (totalRate > 0.001f) {
                    state = TelemetryData.BottleneckState.OPTIMAL;
                } else if (io == DirectionalIo.INPUT && currentItems == 0 && currentFluid == 0) {
                    state = TelemetryData.BottleneckState.STARVED;
                } else if (io == DirectionalIo.OUTPUT &&
                          ((maxItems > 0 && (float) currentItems / maxItems > 0.9f) ||
                           (maxFluid > 0 && (float) currentFluid / maxFluid > 0.9f))) {
                    state = TelemetryData.BottleneckState.CLOGGED;
                } else {
                    state = TelemetryData.BottleneckState.IDLE;
                }

                return new TargetedResult(hitFace, io, state, totalRate);
            }
        } catch (Throwable ignored) {
            // Not a mekanism machine, or class cast failure
        }
        return null;
    }
}
