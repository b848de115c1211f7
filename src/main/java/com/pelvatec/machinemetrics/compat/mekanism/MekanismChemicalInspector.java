/*
 * Reads Mekanism chemical tanks by reflection only, so nothing here needs Mekanism on the class
 * path. On first use, initReflection resolves the sided handler interface and the stack and
 * chemical methods, stores them in static fields and records in mekanismLoaded whether Mekanism is
 * usable. Both inspection methods go through tankCount, which triggers that setup and rejects
 * block entities that are not chemical handlers. inspectChemicals sums every tank on one side, and
 * hasAdjacentChemicalTarget asks the neighbouring block about its touching face. Failures end as
 * an empty Optional or false instead of an exception.
 */
package com.pelvatec.machinemetrics.compat.mekanism;

import com.pelvatec.machinemetrics.compat.Reflect;

import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Optional compatibility layer for Mekanism chemical tanks.
 * Uses purely reflection to sum the chemical tanks a block entity exposes on a side.
 */
public class MekanismChemicalInspector {

    /** Summed tanks: the first non-empty chemical's name ("" when all are empty), amount and capacity. */
    public record ChemicalMetricData(String chemicalName, long amount, long capacity) {}

    /**
     * Null means the check has not run yet; after initReflection it is true or false, and it is
     * not checked again.
     */
    private static Boolean mekanismLoaded = null;
    private static Class<?> handlerClass = null;
    private static Method getTankCountMethod = null;
    private static Method getChemicalInTankMethod = null;
    private static Method getTankCapacityMethod = null;
    private static Method getChemicalMethod = null;
    private static Method getAmountMethod = null;
    private static Method isEmptyMethod = null;
    /**
     * mekanismLoaded depends only on the three handler methods, so the stack and chemical methods
     * can still be null when it is true.
     */
    private static Method getRegistryNameMethod = null;

    /**
     * Synchronized so that calls from more than one thread resolve the methods only once; every
     * later call returns on the first line.
     */
    private static synchronized void initReflection() {
        if (mekanismLoaded != null) return;
        try {
            ClassLoader cl = MekanismChemicalInspector.class.getClassLoader();
            // Passing false to Class.forName loads the class without running its static
            // initialisers; when Mekanism is absent this throws, and the catch records false.
            handlerClass = Class.forName("mekanism.api.chemical.ISidedChemicalHandler", false, cl);
            getTankCountMethod = Reflect.findMethodTyped(handlerClass, new Class<?>[]{Direction.class}, "getCountChemicalTanks");
            getChemicalInTankMethod = Reflect.findMethodTyped(handlerClass, new Class<?>[]{int.class, Direction.class}, "getChemicalInTank");
            getTankCapacityMethod = Reflect.findMethodTyped(handlerClass, new Class<?>[]{int.class, Direction.class}, "getChemicalTankCapacity");

            Class<?> stackClass = Class.forName("mekanism.api.chemical.ChemicalStack", false, cl);
            getChemicalMethod = Reflect.findMethod(stackClass, "getChemical");
            getAmountMethod = Reflect.findMethod(stackClass, "getAmount");
            isEmptyMethod = Reflect.findMethod(stackClass, "isEmpty");

            Class<?> chemicalClass = Class.forName("mekanism.api.chemical.Chemical", false, cl);
            getRegistryNameMethod = Reflect.findMethod(chemicalClass, "getRegistryName");

            mekanismLoaded = getTankCountMethod != null && getChemicalInTankMethod != null && getTankCapacityMethod != null;
        } catch (Throwable t) {
            mekanismLoaded = false;
        }
    }

    public static boolean isMekanismLoaded() {
        initReflection();
        // initReflection always leaves a non-null value here, so unboxing it never meets null.
        return mekanismLoaded;
    }

    /** Number of chemical tanks {@code be} exposes on {@code side} (null = unsided); 0 when it is no chemical handler. */
    private static int tankCount(BlockEntity be, Direction side) {
        // isInstance is false for a null block entity, so a position without one counts as zero
        // tanks.
        if (!isMekanismLoaded() || !handlerClass.isInstance(be)) return 0;
        // Any result that is not a Number, including null from a failed call, counts as zero
        // tanks.
        return Reflect.invokeSafe(getTankCountMethod, be, side) instanceof Number n ? n.intValue() : 0;
    }

    public static Optional<ChemicalMetricData> inspectChemicals(Level level, BlockPos pos, Direction side) {
        if (level == null || pos == null) return Optional.empty();
        try {
            BlockEntity be = level.getBlockEntity(pos);
            int tanks = tankCount(be, side);
            if (tanks <= 0) return Optional.empty();

            String name = "";
            long amount = 0;
            long capacity = 0;
            for (int i = 0; i < tanks; i++) {
                long cap = Reflect.invokeSafe(getTankCapacityMethod, be, i, side) instanceof Number n ? n.longValue() : 0;
                // Capacity saturates instead of wrapping: at Long.MAX_VALUE - 5, adding 10 gives
                // Long.MAX_VALUE.
                capacity = capacity > Long.MAX_VALUE - cap ? Long.MAX_VALUE : capacity + cap;

                Object stack = Reflect.invokeSafe(getChemicalInTankMethod, be, i, side);
                // A tank's capacity is already counted when it is skipped here, so empty tanks
                // still add to capacity; a stack counts as non-empty only if isEmpty returns
                // exactly FALSE.
                if (stack == null || !Boolean.FALSE.equals(Reflect.invokeSafe(isEmptyMethod, stack))) continue;
                Long stored = Reflect.invokeLong(getAmountMethod, stack);
                if (stored != null) amount += stored;
                // The name comes from the first non-empty tank with a readable id, so later tanks
                // holding other chemicals add their amounts under that name.
                if (name.isEmpty()) {
                    Object id = Reflect.invokeSafe(getRegistryNameMethod, Reflect.invokeSafe(getChemicalMethod, stack));
                    if (id != null) name = id.toString();
                }
            }
            // A handler whose tanks are all empty still yields data, with name "" and amount 0.
            return Optional.of(new ChemicalMetricData(name, amount, capacity));
        } catch (Throwable ignored) {
            return Optional.empty();
        }
    }

    /** True when the loaded, non-empty block one step out on {@code side} exposes any chemical tank on its touching face. */
    public static boolean hasAdjacentChemicalTarget(Level level, BlockPos pos, Direction side) {
        if (level == null || pos == null || side == null) return false;
        try {
            BlockPos adjPos = pos.relative(side);
            if (!level.isLoaded(adjPos) || level.isEmptyBlock(adjPos)) return false;
            // The neighbour is asked about the face that touches pos: for side EAST it is queried
            // on WEST.
            return tankCount(level.getBlockEntity(adjPos), side.getOpposite()) > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
