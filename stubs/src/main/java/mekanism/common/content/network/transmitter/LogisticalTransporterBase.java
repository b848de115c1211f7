// Stand-in for Mekanism: a logistical transporter transmitter (its tier and the stacks in transit).
package mekanism.common.content.network.transmitter;

import mekanism.common.content.transporter.TransporterStack;
import mekanism.common.tier.TransporterTier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LogisticalTransporterBase {
    public final TransporterTier tier;
    private final List<TransporterStack> transit = new ArrayList<>();

    public LogisticalTransporterBase(TransporterTier tier) {
        this.tier = tier;
    }

    /** Host: a stack enters the transporter. */
    public void addStack(TransporterStack stack) {
        transit.add(stack);
    }

    /** Host: a stack leaves the transporter. */
    public void removeStack(TransporterStack stack) {
        transit.remove(stack);
    }

    public Collection<TransporterStack> getTransit() {
        return transit;
    }
}
