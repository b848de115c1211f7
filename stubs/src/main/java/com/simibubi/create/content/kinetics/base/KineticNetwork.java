// Stand-in for Create: a kinetic network, summing its members' stress and capacity at their speeds.
package com.simibubi.create.content.kinetics.base;

import java.util.ArrayList;
import java.util.List;

public class KineticNetwork {
    private final List<KineticBlockEntity> members = new ArrayList<>();

    /** Host: joins {@code be} to this network (leaving its previous one). */
    public KineticNetwork add(KineticBlockEntity be) {
        if (be.network != null) be.network.members.remove(be);
        be.network = this;
        members.add(be);
        updateStress();
        return this;
    }

    public float calculateCapacity() {
        float capacity = 0;
        for (KineticBlockEntity be : members) capacity += be.calculateAddedStressCapacity() * Math.abs(be.getSpeed());
        return capacity;
    }

    public float calculateStress() {
        float stress = 0;
        for (KineticBlockEntity be : members) stress += be.calculateStressApplied() * Math.abs(be.getSpeed());
        return stress;
    }

    /** Marks every member overstressed when the stress exceeds the capacity. */
    public void updateStress() {
        boolean over = calculateStress() > calculateCapacity();
        for (KineticBlockEntity be : members) be.overStressed = over;
    }
}
