// Stand-in for NeoForge: an amount (mB) of a fluid.
package net.neoforged.neoforge.fluids;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * Carries no data components and names fluids by "block." translation keys, unlike NeoForge, which
 * names them through the fluid type's "fluid_type." key.
 */
public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(Fluids.EMPTY, 0);

    private final Fluid fluid;
    private int amount;

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public Fluid getFluid() { return isEmpty() ? Fluids.EMPTY : fluid; }

    public int getAmount() { return isEmpty() ? 0 : amount; }

    public void setAmount(int amount) { if (this != EMPTY) this.amount = amount; }

    public boolean isEmpty() { return this == EMPTY || fluid == null || fluid == Fluids.EMPTY || amount <= 0; }

    public FluidStack copyWithAmount(int amount) { return isEmpty() ? EMPTY : new FluidStack(fluid, amount); }

    /** The fluid's name, translated from "block.<namespace>.<path>". */
    public Component getHoverName() {
        Identifier id = BuiltInRegistries.FLUID.getKey(getFluid());
        return Component.translatable(id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath().replace('/', '.'));
    }

    @Override public String toString() { return getAmount() + " mB " + getFluid(); }
}
