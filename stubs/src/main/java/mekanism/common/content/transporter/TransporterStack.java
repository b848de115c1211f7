// Stand-in for Mekanism: an item stack travelling through a logistical transporter.
package mekanism.common.content.transporter;

import mekanism.common.content.network.transmitter.LogisticalTransporterBase;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

public class TransporterStack {
    public ItemStack itemStack;
    private final Direction side;

    /** {@code side}: the face of the transporter the stack is heading for. */
    public TransporterStack(ItemStack itemStack, Direction side) {
        this.itemStack = itemStack;
        this.side = side;
    }

    public Direction getSide(LogisticalTransporterBase transporter) {
        return side;
    }
}
