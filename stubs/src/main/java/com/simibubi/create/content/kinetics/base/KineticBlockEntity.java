// Stand-in for Create: a rotating block entity (speed in RPM, stress per RPM, its kinetic network).
package com.simibubi.create.content.kinetics.base;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class KineticBlockEntity extends BlockEntity {
    protected float speed;
    protected float stressImpact;
    protected float capacityImpact;
    protected boolean overStressed;
    protected KineticNetwork network;
    private final Map<Direction, Float> faceModifiers = new EnumMap<>(Direction.class);

    /** {@code stressImpact}: stress used per RPM; {@code capacityImpact}: capacity added per RPM (a source). */
    public KineticBlockEntity(BlockPos pos, BlockState state, float stressImpact, float capacityImpact) {
        super(pos, state);
        this.stressImpact = stressImpact;
        this.capacityImpact = capacityImpact;
    }

    /** Host: sets the speed and updates the network's stress state. */
    public void setSpeed(float speed) {
        this.speed = speed;
        if (network != null) network.updateStress();
    }

    /** Host: the speed multiplier on {@code face} (e.g. -1 on a gearbox's reversed face). */
    public void setRotationSpeedModifier(Direction face, float modifier) {
        faceModifiers.put(face, modifier);
    }

    public float getSpeed() {
        return speed;
    }

    public float calculateStressApplied() {
        return stressImpact;
    }

    public float calculateAddedStressCapacity() {
        return capacityImpact;
    }

    public boolean isOverStressed() {
        return overStressed;
    }

    /** The network this block belongs to; a lone block gets a network of its own. */
    public KineticNetwork getOrCreateNetwork() {
        if (network == null) new KineticNetwork().add(this);
        return network;
    }

    public float getRotationSpeedModifier(Direction face) {
        return faceModifiers.getOrDefault(face, 1f);
    }
}
