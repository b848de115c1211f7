/*
 * One sampled reading of a block, as the samplers build it and the HUD reads it. The server sends
 * it to the client through STREAM_CODEC. Storage flags: 1 = has storage, 2 = infinite,
 * 4 = draining. Side rates: items 0-5, fluids 6-11, chemicals 12-17, by Direction ordinal.
 */
package com.pelvatec.machinemetrics.telemetry;

import com.pelvatec.machinemetrics.compat.create.CreateKineticInspector;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * The codec carries no field tags, so any field added, removed or reordered here must be written
 * in write() and read in the private buffer constructor at the same position. sideRates is read by
 * the side-rate getters at indexes up to 17, but on the wire it carries its own length.
 */
public record TelemetryData(
        float itemThroughput, boolean hasItems,
        float fluidThroughput, boolean hasFluids, String fluidName, long fluidAmount, long fluidCapacity,
        float energyDelta, boolean hasEnergy,
        float chemicalThroughput, boolean hasChemicals, String chemicalName, long chemicalAmount, long chemicalCapacity,
        float kineticSpeed, float kineticStress, float kineticCapacity, float kineticBlockStress, boolean hasKinetic,
        CreateKineticInspector.RotationDirection kineticDirection,
        BottleneckState bottleneckState, IntArrayList slotCounts, IntArrayList tankAmounts, float[] sideRates, short disabledMask,
        boolean hasAe2Network, float aePowerRate, float aePowerDrain, float aeSubnetDrain, int aeSubnetCount,
        double aeStoredPower, double aeMaxPower, byte aeStabilityState, boolean aeIsCreative, int aeUsedChannels, int aeMaxChannels,
        long storageCurrent, long storageMax, float netRate, byte logisticsFlags,
        Direction targetedFace, DirectionalIo targetedIo, BottleneckState targetedState, float targetedThroughput) {

    /**
     * Sent with writeEnum, which on FriendlyByteBuf encodes the constant's ordinal as a VarInt.
     * Reordering or inserting constants therefore changes what a given value decodes to, so client
     * and server must agree on this list.
     */
    public enum BottleneckState { OPTIMAL, STARVED, CLOGGED, OVERLOADED, IDLE }

    /**
     * Encoding calls write() on the record. Decoding resolves TelemetryData::new to the private
     * FriendlyByteBuf constructor, so the two methods must stay in step field for field.
     */
    public static final StreamCodec<FriendlyByteBuf, TelemetryData> STREAM_CODEC =
            StreamCodec.ofMember(TelemetryData::write, TelemetryData::new);

    /**
     * A neutral reading: every has-flag is false, names are empty and both states are IDLE. It
     * also carries 18 zero side rates, so the side-rate getters stay in range for all six
     * directions. targetedFace is null, which write() handles through its presence flag.
     */
    private static final TelemetryData EMPTY = new TelemetryData(
            0f, false, 0f, false, "", 0L, 0L, 0f, false, 0f, false, "", 0L, 0L,
            0f, 0f, 0f, 0f, false, CreateKineticInspector.RotationDirection.STATIONARY,
            BottleneckState.IDLE, new IntArrayList(), new IntArrayList(), new float[18], (short) 0,
            false, 0f, 0f, 0f, 0, 0.0, 0.0, (byte) 0, false, 0, 0,
            0L, 0L, 0f, (byte) 0, null, DirectionalIo.NONE, BottleneckState.IDLE, 0f);

    /**
     * Returns the one shared EMPTY instance on every call, not a fresh object.
     */
    public static TelemetryData empty() {
        return EMPTY;
    }

    /**
     * Each getter tests one bit of disabledMask: 0x01 items, 0x02 fluids, 0x04 energy, 0x08
     * kinetic, 0x10 chemicals and 0x40 AE2. No getter here reads bit 0x20. For example, a mask of
     * 0x09 reports both items and kinetic as disabled.
     */
    public boolean isItemsDisabledByServer() { return (disabledMask & 0x01) != 0; }
    public boolean isFluidsDisabledByServer() { return (disabledMask & 0x02) != 0; }
    public boolean isEnergyDisabledByServer() { return (disabledMask & 0x04) != 0; }
    public boolean isKineticDisabledByServer() { return (disabledMask & 0x08) != 0; }
    public boolean isChemicalsDisabledByServer() { return (disabledMask & 0x10) != 0; }
    public boolean isAe2DisabledByServer() { return (disabledMask & 0x40) != 0; }

    public boolean hasStorage() { return (logisticsFlags & 1) != 0; }
    public boolean isStorageInfinite() { return (logisticsFlags & 2) != 0; }
    public boolean isStorageDraining() { return (logisticsFlags & 4) != 0; }

    /**
     * The index is a base of 0, 6 or 12 plus the Direction ordinal (DOWN 0, UP 1, NORTH 2, SOUTH
     * 3, WEST 4, EAST 5). For example, the fluid rate on NORTH is sideRates[6 + 2] = sideRates[8].
     * A sideRates array shorter than 18 throws for the higher indexes.
     */
    public float getItemSideRate(Direction side) { return sideRates[side.ordinal()]; }
    public float getFluidSideRate(Direction side) { return sideRates[6 + side.ordinal()]; }
    public float getChemicalSideRate(Direction side) { return sideRates[12 + side.ordinal()]; }

    /**
     * Scans every entry of sideRates, whatever its length. Only a rate strictly above 0.01 counts,
     * so zero, negative and tiny values never do, and an empty array returns false.
     */
    public boolean hasActiveSides() {
        for (float rate : sideRates) {
            if (rate > 0.01f) return true;
        }
        return false;
    }

    /** Reads the values in the order write() puts them. */
    private TelemetryData(FriendlyByteBuf buf) {
        // Java evaluates these arguments left to right, which is what lets a single this(...) call
        // consume the buffer in write()'s order. disabledMask, aeStabilityState and logisticsFlags
        // arrive as full ints and are narrowed back. targetedFace is read only when its presence
        // boolean is true, and targetedIo is rebuilt from its numeric id.
        this(buf.readFloat(), buf.readBoolean(),
                buf.readFloat(), buf.readBoolean(), buf.readUtf(), buf.readLong(), buf.readLong(),
                buf.readFloat(), buf.readBoolean(),
                buf.readFloat(), buf.readBoolean(), buf.readUtf(), buf.readLong(), buf.readLong(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readBoolean(),
                buf.readEnum(CreateKineticInspector.RotationDirection.class),
                buf.readEnum(BottleneckState.class), readInts(buf), readInts(buf), readFloats(buf), (short) buf.readInt(),
                buf.readBoolean(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readInt(),
                buf.readDouble(), buf.readDouble(), (byte) buf.readInt(), buf.readBoolean(), buf.readInt(), buf.readInt(),
                buf.readLong(), buf.readLong(), buf.readFloat(), (byte) buf.readInt(),
                buf.readBoolean() ? buf.readEnum(Direction.class) : null,
                DirectionalIo.fromId((byte) buf.readInt()), buf.readEnum(BottleneckState.class), buf.readFloat());
    }

    /**
     * Every write below must keep the exact order the buffer constructor reads in. Fluid and
     * chemical names use writeUtf, a VarInt length followed by UTF-8 bytes.
     */
    private void write(FriendlyByteBuf buf) {
        buf.writeFloat(itemThroughput); buf.writeBoolean(hasItems);
        buf.writeFloat(fluidThroughput); buf.writeBoolean(hasFluids); buf.writeUtf(fluidName);
        buf.writeLong(fluidAmount); buf.writeLong(fluidCapacity);
        buf.writeFloat(energyDelta); buf.writeBoolean(hasEnergy);
        buf.writeFloat(chemicalThroughput); buf.writeBoolean(hasChemicals); buf.writeUtf(chemicalName);
        buf.writeLong(chemicalAmount); buf.writeLong(chemicalCapacity);
        buf.writeFloat(kineticSpeed); buf.writeFloat(kineticStress); buf.writeFloat(kineticCapacity);
        buf.writeFloat(kineticBlockStress); buf.writeBoolean(hasKinetic); buf.writeEnum(kineticDirection);
        buf.writeEnum(bottleneckState); writeInts(buf, slotCounts); writeInts(buf, tankAmounts);
        // The length goes first as a VarInt so readFloats can size its array. Nothing enforces 18,
        // so the decoded array always matches whatever length the sender had.
        buf.writeVarInt(sideRates.length);
        for (float rate : sideRates) buf.writeFloat(rate);
        // The short is widened to an int with sign extension. The reader's cast back to short
        // restores the same value, even when the top bit is set.
        buf.writeInt(disabledMask);
        buf.writeBoolean(hasAe2Network); buf.writeFloat(aePowerRate); buf.writeFloat(aePowerDrain);
        buf.writeFloat(aeSubnetDrain); buf.writeInt(aeSubnetCount);
        buf.writeDouble(aeStoredPower); buf.writeDouble(aeMaxPower); buf.writeInt(aeStabilityState);
        buf.writeBoolean(aeIsCreative); buf.writeInt(aeUsedChannels); buf.writeInt(aeMaxChannels);
        buf.writeLong(storageCurrent); buf.writeLong(storageMax); buf.writeFloat(netRate); buf.writeInt(logisticsFlags);
        // targetedFace may be null, as in EMPTY, and writeEnum needs a constant. A boolean
        // therefore goes first, and the face follows only when it is present; the reader tests the
        // same boolean.
        buf.writeBoolean(targetedFace != null);
        if (targetedFace != null) buf.writeEnum(targetedFace);
        // targetedIo travels as its getId() value in a 4-byte int and is decoded with
        // DirectionalIo.fromId. It is dereferenced here, so it has to be non-null.
        buf.writeInt(targetedIo.getId()); buf.writeEnum(targetedState); buf.writeFloat(targetedThroughput);
    }

    /**
     * Writes the count and then each value as a VarInt. For example, the list [3, 64] becomes the
     * VarInts 2, 3, 64. A negative value still round-trips, but as a VarInt it takes five bytes.
     */
    private static void writeInts(FriendlyByteBuf buf, IntArrayList values) {
        buf.writeVarInt(values.size());
        for (int value : values) buf.writeVarInt(value);
    }

    /**
     * Counts down from the sent size, so a size of zero yields an empty list.
     */
    private static IntArrayList readInts(FriendlyByteBuf buf) {
        IntArrayList values = new IntArrayList();
        for (int i = buf.readVarInt(); i > 0; i--) values.add(buf.readVarInt());
        return values;
    }

    /**
     * The array length comes from the wire rather than being fixed at 18. A sender using another
     * length produces an array of that length here.
     */
    private static float[] readFloats(FriendlyByteBuf buf) {
        float[] values = new float[buf.readVarInt()];
        for (int i = 0; i < values.length; i++) values[i] = buf.readFloat();
        return values;
    }
}
