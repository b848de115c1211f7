package com.pelvatec.machinemetrics.compat.create;

import com.pelvatec.machinemetrics.compat.Reflect;

import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Optional compatibility layer for Create's KineticBlockEntity.
 * Uses purely reflection to query kinetic systems and shaft rotation values, gracefully
 * handling missing dependencies when Create or KineticBlockEntity are not loaded.
 */
public class CreateKineticInspector {
    /**
     * Enum to represent the rotational direction of a kinetic machine.
     */
    public enum RotationDirection {
        CLOCKWISE("CW \u27f3"),
        COUNTER_CLOCKWISE("CCW \u27f2"),
        STATIONARY("\u2014");

        private final String label;

        RotationDirection(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        public static RotationDirection fromSpeed(float rawSpeed) {
            if (Math.abs(rawSpeed) <= 0.001f) {
                return STATIONARY;
            }
            return rawSpeed > 0 ? CLOCKWISE : COUNTER_CLOCKWISE;
        }
    }

    /**
     * Contains the metrics queried from a kinetic block entity.
     * @param speed The rotational speed (absolute value of the shaft/raw speed).
     * @param stress The stress currently consumed from the shared shaft network.
     * @param capacity The stress capacity bestowed to the shared shaft network.
     * @param blockStress The stress consumed by this specific block entity.
     * @param blockCapacity The stress capacity added by this specific block entity.
     * @param isOverstressed Whether the machine is in an overstressed state.
     * @param direction The rotation direction (CW / CCW / STATIONARY).
     */
    public record KineticData(
            float speed,
            float stress,
            float capacity,
            float blockStress,
            float blockCapacity,
            boolean isOverstressed,
            RotationDirection direction
    ) {
        public boolean isEmpty() {
            return Math.abs(speed) <= 0.001f
                    && Math.abs(capacity) <= 0.001f
                    && Math.abs(stress) <= 0.001f
                    && Math.abs(blockStress) <= 0.001f
                    && !isOverstressed;
        }

        /**
         * Returns the remaining stress headroom (capacity - stress).
         */
        public float headroom() {
            return Math.max(0, capacity - stress);
        }
    }

    private static Boolean createLoadedCache = null;
    private static Class<?> kineticBlockEntityClass = null;

    // Method caches
    private static Method getSpeedMethod = null;
    private static Method calculateAddedStressCapacityMethod = null;
    private static Method calculateStressAppliedMethod = null;
    private static Method isOverStressedMethod = null;
    private static Method getOrCreateNetworkMethod = null;
    private static Method getNetworkCapacityMethod = null;
    private static Method calculateNetworkStressMethod = null;
    private static Method getRotationSpeedModifierMethod = null;

    /**
     * Checks if the Create mod's KineticBlockEntity class is present on the classpath.
     */
    public static boolean isCreateLoaded() {
        if (createLoadedCache == null) {
            try {
                kineticBlockEntityClass = Class.forName("com.simibubi.create.content.kinetics.base.KineticBlockEntity");
                createLoadedCache = true;

                // Initialize method caches using Reflect utility
                getSpeedMethod = Reflect.findMethod(kineticBlockEntityClass, "getSpeed");
                calculateAddedStressCapacityMethod = Reflect.findMethod(kineticBlockEntityClass, "calculateAddedStressCapacity", "getStressCapacity", "getCapacity");
                calculateStressAppliedMethod = Reflect.findMethod(kineticBlockEntityClass, "calculateStressApplied", "getConsumptiveStress", "getStress");
                isOverStressedMethod = Reflect.findMethod(kineticBlockEntityClass, "isOverStressed", "isOverstressed");
                getOrCreateNetworkMethod = Reflect.findMethod(kineticBlockEntityClass, "getOrCreateNetwork", "getNetwork");

                // Network helpers
                try {
                    Class<?> networkClass = Class.forName("com.simibubi.create.content.kinetics.base.KineticNetwork");
                    getNetworkCapacityMethod = Reflect.findMethod(networkClass, "getCapacity", "calculateCapacity", "getActualCapacity");
                    calculateNetworkStressMethod = Reflect.findMethod(networkClass, "calculateStress", "getStress", "calculateStressApplied");
                } catch (Throwable ignored) {}

                // Per-face rotation speed modifier, falling back to a no-argument variant
                try {
                    getRotationSpeedModifierMethod = kineticBlockEntityClass.getMethod("getRotationSpeedModifier", Direction.class);
                } catch (Throwable ignored) {
                    getRotationSpeedModifierMethod = Reflect.findMethod(kineticBlockEntityClass, "getRotationSpeedModifier");
                }
            } catch (Throwable t) {
                createLoadedCache = false;
            }
        }
        return createLoadedCache;
    }

    private static Method findMethod(Class<?> clazz, String... names) {
        return Reflect.findMethod(clazz, names);
    }

    private static Float invokeFloat(Method method, Object target) {
        return Reflect.invokeFloat(method, target);
    }

    private static Float getFieldValue(Object target, String... names) {
        return Reflect.getFloatField(target, names);
    }

    /**
     * Queries a kinetic block entity at the given position in the world.
     * Returns Optional.empty() if the block at the position is not a kinetic block entity,
     * or if Create is not present.
     * This default overload does not account for side modifiers.
     *
     * @param level The world level
     * @param pos The block position
     * @return Optional containing KineticData metrics
     */
    public static Optional<KineticData> inspectKinetic(Level level, BlockPos pos) {
        return inspectKinetic(level, pos, null);
    }

    /**
     * Queries a kinetic block entity at the given position in the world with an optional
     * hit face to account for rotation modifiers.
     *
     * @param level The world level
     * @param pos The block position
     * @param hitFace The face of the block being hit (if known), null otherwise
     * @return Optional containing KineticData metrics
     */
    public static Optional<KineticData> inspectKinetic(Level level, BlockPos pos, Direction hitFace) {
        if (level == null || pos == null || !isCreateLoaded() || kineticBlockEntityClass == null) {
            return Optional.empty();
        }

        try {
            BlockEntity be = level.getBlockEntity(pos);
            if (be == null || !kineticBlockEntityClass.isInstance(be)) {
                return Optional.empty();
            }

            // 1. Get rotation direction and speed (supporting face modifiers)
            Float rawSpeedObj = invokeFloat(getSpeedMethod, be);
            float baseSpeed = rawSpeedObj != null ? rawSpeedObj : 0.0f;

            float effectiveSpeed = baseSpeed;
            if (hitFace != null && getRotationSpeedModifierMethod != null) {
                try {
                    Object modObj = getRotationSpeedModifierMethod.getParameterCount() == 0
                            ? getRotationSpeedModifierMethod.invoke(be) : getRotationSpeedModifierMethod.invoke(be, hitFace);
                    if (modObj instanceof Number mod) {
                        float modifier = mod.floatValue();
                        if (modifier != 0.0f) {
                            effectiveSpeed = baseSpeed * modifier;
                        }
                    }
                } catch (Throwable ignored) {}
            }

            float speed = Math.abs(effectiveSpeed);
            RotationDirection direction = RotationDirection.fromSpeed(effectiveSpeed);

            // 2. Fetch shaft network metrics (shared capacity & stress)
            float finalCapacity = 0.0f;
            float finalStress = 0.0f;

            if (getOrCreateNetworkMethod != null) {
                Object network = getOrCreateNetworkMethod.invoke(be);
                if (network != null) {
                    // Query Capacity
                    Float netCap = invokeFloat(getNetworkCapacityMethod, network);
                    if (netCap == null) {
                        netCap = invokeFloat(findMethod(network.getClass(), "getCapacity", "calculateCapacity", "getActualCapacity", "capacity"), network);
                    }
                    if (netCap == null) {
                        netCap = getFieldValue(network, "actualCapacity", "capacity", "totalCapacity", "netCapacity");
                    }
                    if (netCap != null && netCap > 0) {
                        finalCapacity = netCap;
                    }

                    // Query Stress
                    Float netStr = invokeFloat(calculateNetworkStressMethod, network);
                    if (netStr == null) {
                        netStr = invokeFloat(findMethod(network.getClass(), "calculateStress", "getStress", "calculateStressApplied", "stress"), network);
                    }
                    if (netStr == null) {
                        netStr = getFieldValue(network, "actualStress", "stress", "totalStress", "netStress");
                    }
                    if (netStr != null && netStr >= 0) {
                        finalStress = netStr;
                    }
                }
            }

            // 3. Query block-level added stress capacity & consumed stress
            Float blockAddedCapObj = invokeFloat(calculateAddedStressCapacityMethod, be);
            float blockAddedCap = blockAddedCapObj != null ? Math.abs(blockAddedCapObj) : 0.0f;

            Float blockAppliedStressObj = invokeFloat(calculateStressAppliedMethod, be);
            float blockAppliedStress = blockAppliedStressObj != null ? Math.abs(blockAppliedStressObj) : 0.0f;

            // 4. Fallback if network queries fail or return 0
            if (finalCapacity <= 0.0f && blockAddedCap > 0.0f) {
                finalCapacity = blockAddedCap * speed;
            }

            if (finalStress <= 0.0f && blockAppliedStress > 0.0f) {
                finalStress = blockAppliedStress * speed;
            }

            // 5. Check if overstressed
            boolean isOverstressed = false;
            if (isOverStressedMethod != null) {
                Object overObj = isOverStressedMethod.invoke(be);
                if (overObj instanceof Boolean b) {
                    isOverstressed = b;
                }
            } else if (finalCapacity > 0 && finalStress > finalCapacity) {
                isOverstressed = true;
            }

            // Scale block-level values by speed to show the block's contribution to the shared network
            float currentBlockStressImpact = blockAppliedStress * speed;
            float currentBlockCapacityImpact = blockAddedCap * speed;

            KineticData data = new KineticData(
                    speed, finalStress, finalCapacity,
                    currentBlockStressImpact, currentBlockCapacityImpact,
                    isOverstressed, direction
            );

            return data.isEmpty() ? Optional.empty() : Optional.of(data);
        } catch (Throwable ignored) {
            return Optional.empty();
        }
    }
}
