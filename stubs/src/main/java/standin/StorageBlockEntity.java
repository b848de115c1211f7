// Stand-in host (world building for the launcher and the tests): a block entity with item slots,
// fluid tanks and an energy buffer, offered through Forge's and NeoForge's capabilities alike.
package standin;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;

/**
 * Holds item slots, fluid tanks and an energy buffer in public arrays and fields, and its add
 * methods clamp each change between zero and the stack size or capacity, emptying a slot or tank
 * that reaches zero. capability() answers Forge and NeoForge lookup tokens with inner handlers
 * that read and write those same arrays, so a change made through any one handler shows in all of
 * them. A face missing from faces gets null, while a null side skips that check. A kind of storage
 * with no slots, no tanks or zero energy capacity gives null for its tokens.
 */
public class StorageBlockEntity extends BlockEntity {
    public final ItemStack[] slots;
    public final Fluid[] tankFluids;
    public final int[] tankAmounts;
    public final int tankCapacity;
    public int energy;
    public final int energyCapacity;
    /** The faces that offer the handlers; the unsided lookup (null face) always does. */
    public final Set<Direction> faces = EnumSet.allOf(Direction.class);

    private final Items items = new Items();
    private final Energy energyHandler = new Energy();

    public StorageBlockEntity(BlockPos pos, BlockState state, int slotCount, int tankCount, int tankCapacity, int energyCapacity) {
        super(pos, state);
        slots = new ItemStack[slotCount];
        Arrays.fill(slots, ItemStack.EMPTY);
        tankFluids = new Fluid[tankCount];
        Arrays.fill(tankFluids, Fluids.EMPTY);
        tankAmounts = new int[tankCount];
        this.tankCapacity = tankCapacity;
        this.energyCapacity = energyCapacity;
    }

    /** Adds (or with a negative count removes) items in a slot, within the stack size. */
    public void addItems(int slot, Item item, int count) {
        int now = Math.max(0, Math.min(item.getDefaultMaxStackSize(), slots[slot].getCount() + count));
        slots[slot] = now == 0 ? ItemStack.EMPTY : new ItemStack(item, now);
    }

    /** Adds (or removes) fluid in a tank, within its capacity. */
    public void addFluid(int tank, Fluid fluid, int amount) {
        tankAmounts[tank] = Math.max(0, Math.min(tankCapacity, tankAmounts[tank] + amount));
        tankFluids[tank] = tankAmounts[tank] == 0 ? Fluids.EMPTY : fluid;
    }

    public void addEnergy(int amount) {
        energy = Math.max(0, Math.min(energyCapacity, energy + amount));
    }

    @Override
    public @Nullable Object capability(Object token, @Nullable Direction side) {
        if (side != null && !faces.contains(side)) return null;
        if (slots.length > 0) {
            if (token == ForgeCapabilities.ITEM_HANDLER || token == Capabilities.ItemHandler.BLOCK) return items;
            if (token == Capabilities.Item.BLOCK) return new ItemResources();
        }
        if (tankAmounts.length > 0) {
            if (token == ForgeCapabilities.FLUID_HANDLER) return new ForgeFluids();
            if (token == Capabilities.FluidHandler.BLOCK) return new NeoFluids();
            if (token == Capabilities.Fluid.BLOCK) return new FluidResources();
        }
        if (energyCapacity > 0 && (token == ForgeCapabilities.ENERGY || token == Capabilities.EnergyStorage.BLOCK
                || token == Capabilities.Energy.BLOCK)) {
            return energyHandler;
        }
        return null;
    }

    private final class Items implements net.minecraftforge.items.IItemHandler, net.neoforged.neoforge.items.IItemHandler {
        @Override public int getSlots() { return slots.length; }
        @Override public ItemStack getStackInSlot(int slot) { return slots[slot]; }
        @Override public int getSlotLimit(int slot) { return 64; }
        @Override public boolean isItemValid(int slot, ItemStack stack) { return true; }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            ItemStack in = slots[slot];
            if (stack.isEmpty() || (!in.isEmpty() && !in.is(stack.getItem()))) return stack;
            int moved = Math.min(stack.getCount(), Math.min(getSlotLimit(slot), stack.getMaxStackSize()) - in.getCount());
            if (moved <= 0) return stack;
            if (!simulate) addItems(slot, stack.getItem(), moved);
            return stack.getCount() == moved ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - moved);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            ItemStack in = slots[slot];
            int moved = Math.min(amount, in.getCount());
            if (moved <= 0) return ItemStack.EMPTY;
            ItemStack out = in.copyWithCount(moved);
            if (!simulate) addItems(slot, in.getItem(), -moved);
            return out;
        }
    }

    private final class ItemResources implements ResourceHandler<ItemResource> {
        @Override public int size() { return slots.length; }
        @Override public ItemResource getResource(int index) { return ItemResource.of(slots[index]); }
        @Override public long getAmountAsLong(int index) { return slots[index].getCount(); }
        @Override public long getCapacityAsLong(int index, ItemResource resource) { return 64; }
    }

    private final class ForgeFluids implements net.minecraftforge.fluids.capability.IFluidHandler {
        @Override public int getTanks() { return tankAmounts.length; }
        @Override public int getTankCapacity(int tank) { return tankCapacity; }
        @Override public boolean isFluidValid(int tank, net.minecraftforge.fluids.FluidStack stack) { return true; }

        @Override
        public net.minecraftforge.fluids.FluidStack getFluidInTank(int tank) {
            return tankAmounts[tank] == 0 ? net.minecraftforge.fluids.FluidStack.EMPTY
                    : new net.minecraftforge.fluids.FluidStack(tankFluids[tank], tankAmounts[tank]);
        }

        @Override
        public int fill(net.minecraftforge.fluids.FluidStack resource, FluidAction action) {
            return StorageBlockEntity.this.fill(resource.getFluid(), resource.getAmount(), action.execute());
        }

        @Override
        public net.minecraftforge.fluids.FluidStack drain(int maxDrain, FluidAction action) {
            int tank = firstFilledTank();
            if (tank < 0) return net.minecraftforge.fluids.FluidStack.EMPTY;
            Fluid fluid = tankFluids[tank];
            int moved = Math.min(maxDrain, tankAmounts[tank]);
            if (action.execute()) addFluid(tank, fluid, -moved);
            return new net.minecraftforge.fluids.FluidStack(fluid, moved);
        }
    }

    private final class NeoFluids implements net.neoforged.neoforge.fluids.capability.IFluidHandler {
        @Override public int getTanks() { return tankAmounts.length; }
        @Override public int getTankCapacity(int tank) { return tankCapacity; }
        @Override public boolean isFluidValid(int tank, net.neoforged.neoforge.fluids.FluidStack stack) { return true; }

        @Override
        public net.neoforged.neoforge.fluids.FluidStack getFluidInTank(int tank) {
            return tankAmounts[tank] == 0 ? net.neoforged.neoforge.fluids.FluidStack.EMPTY
                    : new net.neoforged.neoforge.fluids.FluidStack(tankFluids[tank], tankAmounts[tank]);
        }

        @Override
        public int fill(net.neoforged.neoforge.fluids.FluidStack resource, FluidAction action) {
            return StorageBlockEntity.this.fill(resource.getFluid(), resource.getAmount(), action == FluidAction.EXECUTE);
        }

        @Override
        public net.neoforged.neoforge.fluids.FluidStack drain(int maxDrain, FluidAction action) {
            int tank = firstFilledTank();
            if (tank < 0) return net.neoforged.neoforge.fluids.FluidStack.EMPTY;
            Fluid fluid = tankFluids[tank];
            int moved = Math.min(maxDrain, tankAmounts[tank]);
            if (action == FluidAction.EXECUTE) addFluid(tank, fluid, -moved);
            return new net.neoforged.neoforge.fluids.FluidStack(fluid, moved);
        }
    }

    private final class FluidResources implements ResourceHandler<FluidResource> {
        @Override public int size() { return tankAmounts.length; }
        @Override public FluidResource getResource(int index) { return FluidResource.of(tankFluids[index]); }
        @Override public long getAmountAsLong(int index) { return tankAmounts[index]; }
        @Override public long getCapacityAsLong(int index, FluidResource resource) { return tankCapacity; }
    }

    private final class Energy implements net.minecraftforge.energy.IEnergyStorage, net.neoforged.neoforge.energy.IEnergyStorage, EnergyHandler {
        @Override public int getEnergyStored() { return energy; }
        @Override public int getMaxEnergyStored() { return energyCapacity; }
        @Override public boolean canExtract() { return true; }
        @Override public boolean canReceive() { return true; }
        @Override public long getAmountAsLong() { return energy; }
        @Override public long getCapacityAsLong() { return energyCapacity; }
    }

    /** Fills the first tank that holds this fluid or is empty; returns the amount taken. */
    private int fill(Fluid fluid, int amount, boolean execute) {
        for (int tank = 0; tank < tankAmounts.length; tank++) {
            if (tankAmounts[tank] > 0 && tankFluids[tank] != fluid) continue;
            int moved = Math.min(amount, tankCapacity - tankAmounts[tank]);
            if (execute && moved > 0) addFluid(tank, fluid, moved);
            return Math.max(0, moved);
        }
        return 0;
    }

    private int firstFilledTank() {
        for (int tank = 0; tank < tankAmounts.length; tank++) {
            if (tankAmounts[tank] > 0) return tank;
        }
        return -1;
    }
}
