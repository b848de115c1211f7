/*
 * Enumerates a face's I/O role, pairing each constant with a fixed byte id and a lowercase label.
 */
package com.pelvatec.machinemetrics.telemetry;

/**
 * Compact ordinal enum for directional I/O mapping.
 */
public enum DirectionalIo {
    NONE((byte)0, "none"),
    INPUT((byte)1, "input"),
    OUTPUT((byte)2, "output"),
    BIDIRECTIONAL((byte)3, "bidirectional");

    private final byte id;
    private final String label;

    DirectionalIo(byte id, String label) {
        this.id = id;
        this.label = label;
    }

    public byte getId() { return id; }
    public String getLabel() { return label; }

    /**
     * Searches the four constants in order; any unmatched id, such as 7, yields NONE rather than
     * failing.
     */
    public static DirectionalIo fromId(byte id) {
        for (DirectionalIo val : values()) {
            if (val.id == id) return val;
        }
        return NONE;
    }
}
