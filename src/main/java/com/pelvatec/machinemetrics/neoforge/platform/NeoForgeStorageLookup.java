/*
 * Gives the neutral StorageAccess block-side item, fluid and energy views backed by NeoForge block
 * capabilities. Each lookup queries the capability at pos and side, returns null when none exists,
 * and otherwise returns an anonymous view that reads through to the live handler on every call.
 * Item and fluid views first try a reflective side-aware slot or tank count: 0 makes the lookup
 * return null, a positive count replaces the handler's own count, and -1 falls back to it. The
 * can* checks use simulated transfers, so probing never changes contents.
 */
package com.pelvatec.machinemetrics.neoforge.platform;

import com.pelvatec.machinemetrics.platform.storage.EnergyStorage;
import com.pelvatec.machinemetrics.platform.storage.FluidStorage;
import com.pelvatec.machinemetrics.platform.storage.ItemStorage;
import com.pelvatec.machinemetrics.platform.storage.StorageAccess;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Bridges neutral storage capabilities to NeoForge's Capability system.
 *
 * <p>Looks up item, fluid, and energy handlers via the {@code BLOCK} capabilities
 * exposed by NeoForge.
 */
public final class NeoForgeStorageLookup implements StorageAccess.Lookup {

    public static void install() {
        StorageAccess.setLookup(new NeoForgeStorageLookup());
    }

    /** Reflectively queries a side-aware {@code getSlots(Direction)}; -1 if unavailable. */
    private static int getSidedSlots(Object handler, Direction side) {
        // -1 means no sided count and stays distinct from 0, which callers treat as a side with no
        // slots; a null side also yields -1.
        if (handler == null || side == null) return -1;
        try {
            // getMethod finds only public methods, inherited ones included, on the runtime class;
            // when none matches, NoSuchMethodException lands in the catch.
            Method m = handler.getClass().getMethod("getSlots", Direction.class);
            // A non-Integer result fails the cast and a null result fails unboxing; both end in
            // the catch and give -1.
            return (Integer) m.invoke(handler, side);
        } catch (Throwable ignored) {}
        return -1;
    }

    /** Reflectively queries a side-aware {@code getTanks(Direction)}; -1 if unavailable. */
    private static int getSidedTanks(Object handler, Direction side) {
        if (handler == null || side == null) return -1;
        try {
            Method m = handler.getClass().getMethod("getTanks", Direction.class);
            // Same contract as getSidedSlots: a positive or zero result is the sided count, and
            // any failure gives -1.
            return (Integer) m.invoke(handler, side);
        } catch (Throwable ignored) {}
        return -1;
    }

    @Override
    public ItemStorage item(Level level, BlockPos pos, Direction side) {
        IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, side);
        if (handler == null) return null;

        int sidedSlots = getSidedSlots(handler, side);
        // A handler reporting 0 slots for this side counts as no item storage here, so callers get
        // null instead of an empty view.
        if (sidedSlots == 0) return null;

        return new ItemStorage() {
            @Override public int getSlots() {
                // The sided count is captured once at lookup, while the fallback asks the handler
                // on each call; a sidedSlots of 3 on a 9-slot handler exposes only slots 0 to 2.
                return sidedSlots > 0 ? sidedSlots : handler.getSlots();
            }
            @Override public ItemStack getStackInSlot(int slot) {
                return handler.getStackInSlot(slot);
            }
            @Override public int getSlotLimit(int slot) {
                return handler.getSlotLimit(slot);
            }
            @Override public boolean canExtract() {
                // Only occupied slots are probed, and a one-item simulated extraction must return
                // something for the slot to count as extractable.
                for (int i = 0; i < getSlots(); i++) {
                    ItemStack inSlot = handler.getStackInSlot(i);
                    if (!inSlot.isEmpty()) {
                        if (!handler.extractItem(i, 1, true).isEmpty()) return true;
                    }
                }
                return false;
            }
            @Override public boolean canInsert() {
                for (int i = 0; i < getSlots(); i++) {
                    ItemStack inSlot = handler.getStackInSlot(i);
                    if (!inSlot.isEmpty()) {
                        // An occupied slot is tested with a one-item copy of its own stack; a
                        // remainder count below 1 means the item would be taken.
                        ItemStack testStack = inSlot.copyWithCount(1);
                        if (handler.insertItem(i, testStack, true).getCount() < 1) return true;
                    } else {
                        // Empty slots are tested with one dirt item, and count as insertable only
                        // if isItemValid accepts it and the simulated insert leaves nothing over.
                        ItemStack test = new ItemStack(Items.DIRT);
                        if (handler.isItemValid(i, test) && handler.insertItem(i, test, true).getCount() < 1) return true;
                    }
                }
                return false;
            }
        };
    }

    @Override
    public FluidStorage fluid(Level level, BlockPos pos, Direction side) {
        IFluidHandler handler = level.getCapability(Capabilities.FluidHandler.BLOCK, pos, side);
        if (handler == null) return null;

        int sidedTanks = getSidedTanks(handler, side);
        // As with items, a sided tank count of 0 gives null rather than a view with no tanks.
        if (sidedTanks == 0) return null;

        return new FluidStorage() {
            @Override public int getTanks() {
                return sidedTanks > 0 ? sidedTanks : handler.getTanks();
            }
            @Override public long getTankCapacity(int tank) {
                return handler.getTankCapacity(tank);
            }
            @Override public boolean isTankEmpty(int tank) {
                return handler.getFluidInTank(tank).isEmpty();
            }
            @Override public long getTankAmount(int tank) {
                // Read from the current FluidStack on each call, so it follows changes after the
                // lookup; an empty tank gives 0.
                return handler.getFluidInTank(tank).getAmount();
            }
            @Override public boolean canDrain() {
                // No per-tank loop here: one simulated drain of 1 unit of any fluid from the whole
                // handler decides the answer.
                return !handler.drain(1, IFluidHandler.FluidAction.SIMULATE).isEmpty();
            }
            @Override public boolean canFill() {
                for (int i = 0; i < getTanks(); i++) {
                    FluidStack tank = handler.getFluidInTank(i);
                    if (!tank.isEmpty()) {
                        // An occupied tank is tested with one unit of its own fluid; fill returns
                        // the accepted amount, so anything above 0 means room.
                        FluidStack testStack = tank.copyWithAmount(1);
                        if (handler.fill(testStack, IFluidHandler.FluidAction.SIMULATE) > 0) return true;
                    } else {
                        // Tank is empty. Try to fill it with water to see if it's valid
                        FluidStack testFluid = new FluidStack(Fluids.WATER, 1);
                        // isFluidValid and a simulated fill must both agree before an empty tank
                        // counts as fillable.
                        if (handler.isFluidValid(i, testFluid) && handler.fill(testFluid, IFluidHandler.FluidAction.SIMULATE) > 0) {
                            return true;
                        }
                    }
                }
                return false;
            }
        };
    }

    @Override
    public EnergyStorage energy(Level level, BlockPos pos, Direction side) {
        IEnergyStorage storage = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, side);
        // Energy views skip any sided count check and forward every query to the capability
        // unchanged.
        if (storage == null) return null;

        return new EnergyStorage() {
            @Override public int getEnergyStored() { return storage.getEnergyStored(); }
            @Override public int getMaxEnergyStored() { return storage.getMaxEnergyStored(); }
            @Override public boolean canReceive() { return storage.canReceive(); }
            @Override public boolean canExtract() { return storage.canExtract(); }
        };
    }
}
