/*
 * Reflection over Mekanism's logistical transporter classes: `initReflection` resolves the
 * classes, methods and fields once into static caches, and `isTransporter` uses them to gate
 * `inspect`. `inspect` reads the tier's speed and pull amount, falling back to 5 and 16 when they
 * are missing or non-positive. It then walks the transit collection to total item counts, record
 * one count per non-empty stack and sum counts per side. Capacity and throughput are derived from
 * those totals, and any reflection failure yields `Optional.empty()`.
 */
package com.pelvatec.machinemetrics.compat.mekanism;

import com.pelvatec.machinemetrics.compat.Reflect;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Optional compatibility layer for Mekanism logistical transporters.
 * Uses purely reflection to query transporter items in transit, speed, and capacity.
 */
public class MekanismTransporterInspector {

    /**
     * `slotCounts` holds one entry per non-empty stack in transit, and `sideItemCounts` is indexed
     * by `Direction` ordinal.
     */
    public record TransporterMetricData(
            boolean isTransporter,
            int currentItems,
            int maxCapacity,
            float throughputRate,
            int[] slotCounts,
            float[] sideItemCounts
    ) {
        public static final TransporterMetricData EMPTY = new TransporterMetricData(false, 0, 0, 0.0f, new int[0], new float[6]);
    }

    /**
     * Null until `initReflection` runs; true only when every `Class.forName` lookup succeeded
     * without an exception.
     */
    private static Boolean isMekanismLoaded = null;
    private static Class<?> transporterBaseClass = null;
    private static Method getTransmitterMethod = null;
    private static Method getTransitMethod = null;
    private static Field tierField = null;
    private static Method getSpeedMethod = null;
    private static Method getPullAmountMethod = null;
    private static Field itemStackField = null;
    private static Method getSideMethod = null;

    private static boolean initialized = false;

    private static synchronized void initReflection() {
        if (initialized) return;
        // The flag is set before the lookups, so a failed lookup is never retried and
        // `isMekanismLoaded` stays false.
        initialized = true;
        try {
            ClassLoader cl = MekanismTransporterInspector.class.getClassLoader();
            transporterBaseClass = Class.forName("mekanism.common.tile.transmitter.TileEntityLogisticalTransporterBase", false, cl);
            getTransmitterMethod = Reflect.findMethod(transporterBaseClass, "getTransmitter");

            Class<?> logisticalTransporterClass = Class.forName("mekanism.common.content.network.transmitter.LogisticalTransporterBase", false, cl);
            getTransitMethod = Reflect.findMethod(logisticalTransporterClass, "getTransit");
            tierField = Reflect.findField(logisticalTransporterClass, "tier");

            Class<?> tierClass = Class.forName("mekanism.common.tier.TransporterTier", false, cl);
            getSpeedMethod = Reflect.findMethod(tierClass, "getSpeed");
            getPullAmountMethod = Reflect.findMethod(tierClass, "getPullAmount");

            Class<?> stackClass = Class.forName("mekanism.common.content.transporter.TransporterStack", false, cl);
            itemStackField = Reflect.findField(stackClass, "itemStack", "stack");
            // `getSide` is resolved with the transporter class as its parameter type, matching the
            // call that passes the transmitter to it.
            getSideMethod = Reflect.findMethodTyped(stackClass, new Class<?>[]{logisticalTransporterClass}, "getSide");

            isMekanismLoaded = true;
        } catch (Throwable t) {
            isMekanismLoaded = false;
        }
    }

    public static boolean isTransporter(BlockEntity be) {
        if (be == null) return false;
        initReflection();
        // Checking for null before unboxing avoids a `NullPointerException` if the flag was never
        // assigned.
        if (isMekanismLoaded == null || !isMekanismLoaded || transporterBaseClass == null) return false;
        return transporterBaseClass.isInstance(be);
    }

    public static Optional<TransporterMetricData> inspect(BlockEntity be) {
        if (!isTransporter(be)) return Optional.empty();
        try {
            Object transmitter = getTransmitterMethod.invoke(be);
            if (transmitter == null) return Optional.empty();

            Object tierObj = tierField.get(transmitter);
            // These defaults apply when the tier is null, when either tier call throws, or when it
            // returns a non-positive value.
            int speed = 5;
            int pullAmount = 16;
            if (tierObj != null) {
                try {
                    speed = (Integer) getSpeedMethod.invoke(tierObj);
                } catch (Throwable ignored) {}
                try {
                    pullAmount = (Integer) getPullAmountMethod.invoke(tierObj);
                } catch (Throwable ignored) {}
            }
            if (speed <= 0) speed = 5;
            if (pullAmount <= 0) pullAmount = 16;

            Object transitObj = getTransitMethod.invoke(transmitter);
            int currentItems = 0;
            IntArrayList slotCounts = new IntArrayList();
            float[] sideCounts = new float[6];

            if (transitObj instanceof Collection<?> transitCollection) {
                for (Object stackObj : transitCollection) {
                    if (stackObj == null) continue;
                    try {
                        ItemStack stack = (ItemStack) itemStackField.get(stackObj);
                        // Empty stacks are skipped entirely, so they add neither to the total nor
                        // to a slot entry.
                        if (stack != null && !stack.isEmpty()) {
                            int count = stack.getCount();
                            currentItems += count;
                            slotCounts.add(count);

                            if (getSideMethod != null) {
                                try {
                                    Direction side = (Direction) getSideMethod.invoke(stackObj, transmitter);
                                    if (side != null) {
                                        // The side's ordinal picks one of the six slots; for
                                        // example, a 16-item stack on `UP` (ordinal 1) adds 16 to
                                        // index 1.
                                        sideCounts[side.ordinal()] += count;
                                    }
                                } catch (Throwable ignored) {}
                            }
                        }
                    } catch (Throwable ignored) {}
                }
            }

            // Always report at least one slot count entry
            if (slotCounts.isEmpty()) {
                // A transporter with nothing in transit still reports a single zero entry, so
                // `slotCounts` is never empty.
                slotCounts.add(0);
            }

            // Capacity is at least 64 and never below the current load: with a pull amount of 16,
            // 10 items gives 64, while 80 items gives 80.
            int maxCapacity = Math.max(Math.max(64, pullAmount), currentItems);
            // The tier speed is divided by 5, so the default speed of 5 gives 1.0 and a speed of
            // 10 gives 2.0; with 20 items in transit the throughput is then 40.
            float blocksPerSecond = speed / 5.0f;
            float throughputRate = currentItems * blocksPerSecond;

            return Optional.of(new TransporterMetricData(
                    true, currentItems, maxCapacity, throughputRate, slotCounts.toIntArray(), sideCounts
            ));
        } catch (Throwable ignored) {
            // Any invoke, cast or field-access failure outside the per-stack guards ends here as
            // an empty result.
            return Optional.empty();
        }
    }
}
