/*
 * Answers storage queries for a block position and face by looking up Forge item, fluid and energy
 * capabilities on the block entity there. Each result is wrapped in a loader-neutral ItemStorage,
 * FluidStorage or EnergyStorage view. A lookup returns null when the position is unloaded, has no
 * block entity or lacks the capability. The item and fluid views first probe the handler
 * reflectively for a per-side slot or tank count. Their insert, extract, fill and drain answers
 * come from simulated transfers that move nothing. Each view holds its handler, so every call
 * reads the live contents.
 */
package com.pelvatec.machinemetrics.forge.platform;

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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;

public final class ForgeStorageLookup implements StorageAccess.Lookup {

    public static void install() {
        StorageAccess.setLookup(new ForgeStorageLookup());
    }

    /**
     * isLoaded is checked first, so an unloaded position yields null instead of asking the level
     * for a block entity there.
     */
    private static BlockEntity be(Level level, BlockPos pos) {
        if (level == null || pos == null || !level.isLoaded(pos)) return null;
        return level.getBlockEntity(pos);
    }

    /**
     * Looks for a public getSlots(Direction) on the handler's runtime class, which the
     * IItemHandler interface does not declare. The result is -1 when the method is missing, when
     * the call fails or when it returns something other than an Integer; -1 tells the caller to
     * fall back to the unsided count.
     */
    private static int getSidedSlots(Object handler, Direction side) {
        if (handler == null || side == null) return -1;
        try {
            Method m = handler.getClass().getMethod("getSlots", Direction.class);
            return (int) m.invoke(handler, side);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Same reflective probe as getSidedSlots, but for a getTanks(Direction) method on fluid
     * handlers, again returning -1 when it is absent or fails.
     */
    private static int getSidedTanks(Object handler, Direction side) {
        if (handler == null || side == null) return -1;
        try {
            Method m = handler.getClass().getMethod("getTanks", Direction.class);
            return (int) m.invoke(handler, side);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    @Override
    public ItemStorage item(Level level, BlockPos pos, Direction face) {
        BlockEntity be = be(level, pos);
        if (be == null) return null;

        // The face is passed to the capability lookup, so Forge may return a handler specific to
        // that side, or the unsided one when face is null.
        IItemHandler handler = be.getCapability(ForgeCapabilities.ITEM_HANDLER, face).orElse(null);
        if (handler == null) return null;

        int sidedSlots = getSidedSlots(handler, face);
        if (sidedSlots == 0) return null; // A sided handler exposing no slots on this face counts as no storage

        return new ItemStorage() {
            // A positive sided count takes priority: if getSlots(Direction) gives 2 for this face
            // and getSlots() gives 9, the view reports 2 slots, while -1 falls back to 9.
            @Override
            public int getSlots() { return sidedSlots > 0 ? sidedSlots : handler.getSlots(); }

            @Override
            public ItemStack getStackInSlot(int slot) { return handler.getStackInSlot(slot); }

            @Override
            public int getSlotLimit(int slot) { return handler.getSlotLimit(slot); }

            // Empty slots are skipped. For every other slot it simulates taking one item, and the
            // first non-empty result returns true, so any extraction rules the handler enforces
            // decide the answer.
            @Override
            public boolean canExtract() {
                for (int i = 0; i < getSlots(); i++) {
                    ItemStack inSlot = handler.getStackInSlot(i);
                    if (!inSlot.isEmpty() && !handler.extractItem(i, 1, true).isEmpty()) return true;
                }
                return false;
            }

            // For an occupied slot it simulates adding one more of the same item and counts the
            // slot only when nothing comes back; a full slot returns the 1 item and fails. An
            // empty slot is probed with a single dirt item, so an empty slot that accepts only
            // other items reports false.
            @Override
            public boolean canInsert() {
                for (int i = 0; i < getSlots(); i++) {
                    ItemStack inSlot = handler.getStackInSlot(i);
                    if (!inSlot.isEmpty()) {
                        ItemStack testStack = inSlot.copyWithCount(1);
                        if (handler.insertItem(i, testStack, true).getCount() < 1) return true;
                    } else {
                        ItemStack test = new ItemStack(Items.DIRT);
                        if (handler.isItemValid(i, test) && handler.insertItem(i, test, true).getCount() < 1) return true;
                    }
                }
                return false;
            }
        };
    }

    @Override
    public FluidStorage fluid(Level level, BlockPos pos, Direction face) {
        BlockEntity be = be(level, pos);
        if (be == null) return null;

        IFluidHandler handler = be.getCapability(ForgeCapabilities.FLUID_HANDLER, face).orElse(null);
        if (handler == null) return null;

        int sidedTanks = getSidedTanks(handler, face);
        if (sidedTanks == 0) return null; // A sided handler exposing no tanks on this face counts as no storage

        return new FluidStorage() {
            @Override
            public int getTanks() { return sidedTanks > 0 ? sidedTanks : handler.getTanks(); }

            @Override
            public long getTankCapacity(int tank) { return handler.getTankCapacity(tank); }

            @Override
            public boolean isTankEmpty(int tank) { return handler.getFluidInTank(tank).isEmpty(); }

            @Override
            public long getTankAmount(int tank) { return handler.getFluidInTank(tank).getAmount(); }

            // Simulates draining 1 mB of any fluid from the whole handler, and returns true if
            // anything would come out; nothing is actually removed.
            @Override
            public boolean canDrain() {
                return !handler.drain(1, IFluidHandler.FluidAction.SIMULATE).isEmpty();
            }

            // Mirrors canInsert: an occupied tank is probed with 1 mB of its own fluid, and an
            // empty tank with 1 mB of water after isFluidValid. As a result, an empty tank that
            // rejects water reports false even if it would accept another fluid.
            @Override
            public boolean canFill() {
                for (int i = 0; i < getTanks(); i++) {
                    FluidStack tank = handler.getFluidInTank(i);
                    if (!tank.isEmpty()) {
                        // The copy carries the tank's fluid into the probe, and setting its amount
                        // to 1 leaves the tank's own stack unchanged.
                        FluidStack testStack = tank.copy();
                        testStack.setAmount(1);
                        if (handler.fill(testStack, IFluidHandler.FluidAction.SIMULATE) > 0) return true;
                    } else {
                        FluidStack testFluid = new FluidStack(Fluids.WATER, 1);
                        if (handler.isFluidValid(i, testFluid) && handler.fill(testFluid, IFluidHandler.FluidAction.SIMULATE) > 0) return true;
                    }
                }
                return false;
            }
        };
    }

    /**
     * Energy needs no side probe: every call reads straight from the capability, and its own
     * canReceive and canExtract flags are passed through unchanged.
     */
    @Override
    public EnergyStorage energy(Level level, BlockPos pos, Direction face) {
        BlockEntity be = be(level, pos);
        if (be == null) return null;

        IEnergyStorage storage = be.getCapability(ForgeCapabilities.ENERGY, face).orElse(null);
        if (storage == null) return null;

        return new EnergyStorage() {
            @Override
            public int getEnergyStored() { return storage.getEnergyStored(); }

            @Override
            public int getMaxEnergyStored() { return storage.getMaxEnergyStored(); }

            @Override
            public boolean canReceive() { return storage.canReceive(); }

            @Override
            public boolean canExtract() { return storage.canExtract(); }
        };
    }
}
