// Stand-in for NeoForge: a fluid kind without an amount (transfer API); amounts live in the handler.
package net.neoforged.neoforge.transfer.fluid;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Has no equals override, so two resources of one fluid compare unequal, unlike NeoForge's, which
 * compares fluid and components.
 */
public final class FluidResource {
    public static final FluidResource EMPTY = new FluidResource(Fluids.EMPTY);

    private final Fluid fluid;

    private FluidResource(Fluid fluid) { this.fluid = fluid; }

    public static FluidResource of(Fluid fluid) { return fluid == null || fluid == Fluids.EMPTY ? EMPTY : new FluidResource(fluid); }

    public boolean isEmpty() { return this == EMPTY; }

    public Fluid getFluid() { return fluid; }

    public FluidStack toStack(int amount) { return isEmpty() ? FluidStack.EMPTY : new FluidStack(fluid, amount); }

    @Override public String toString() { return String.valueOf(fluid); }
}
