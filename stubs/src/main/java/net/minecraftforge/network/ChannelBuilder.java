// Stand-in for Forge: builds a named network channel.
package net.minecraftforge.network;

import net.minecraft.resources.Identifier;

public class ChannelBuilder {
    /** Whether the other side's protocol version is accepted. */
    @FunctionalInterface
    public interface VersionTest {
        enum Status { PRESENT, MISSING, VANILLA }

        boolean accepts(Status status, int version);
    }

    private final Identifier name;
    private int version;
    private VersionTest acceptedVersions = (status, v) -> status == VersionTest.Status.PRESENT && v == version;

    private ChannelBuilder(Identifier name) { this.name = name; }

    public static ChannelBuilder named(Identifier name) { return new ChannelBuilder(name); }

    public ChannelBuilder networkProtocolVersion(int version) {
        this.version = version;
        return this;
    }

    /**
     * One test for both sides; Forge keeps client and server tests, and this sets both.
     */
    public ChannelBuilder acceptedVersions(VersionTest test) {
        this.acceptedVersions = test;
        return this;
    }

    public SimpleChannel simpleChannel() { return new SimpleChannel(name, version, acceptedVersions); }
}
