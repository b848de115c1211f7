/*
 * Tests the pure formatting helpers of MetricResolver and ClientConfig.parseHexColor by feeding
 * fixed inputs and comparing exact strings or values. Those helpers are fill-level ETA, durations,
 * compact numbers, template placeholders and the block name fallback. The shared forge session
 * supplies the registries and levels that the block name test writes into.
 */
package com.pelvatec.machinemetrics.client;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.pelvatec.machinemetrics.TestGame;
import com.pelvatec.machinemetrics.client.MetricResolver.EtaResult;
import com.pelvatec.machinemetrics.client.MetricResolver.EtaType;
import com.pelvatec.machinemetrics.config.ClientConfig;
import com.pelvatec.machinemetrics.telemetry.DirectionalIo;
import com.pelvatec.machinemetrics.telemetry.TelemetryData;
import com.pelvatec.machinemetrics.telemetry.TelemetryData.BottleneckState;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import standin.GameSession;

/** The formatting rules behind the HUD lines and the colour parsing of the client config. */
class MetricResolverTest {
    static GameSession game;

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.start("forge");
    }

    @Test
    void etaFromFillLevelAndNetRate() {
        // Rising fill: (1000 - 500) / 10 = 50 s until full. A store that is already full gives 0
        // s.
        assertEquals(new EtaResult(EtaType.FULL_IN, 50), MetricResolver.calculateEta(500, 1000, 10f, false, false));
        assertEquals(new EtaResult(EtaType.FULL_IN, 0), MetricResolver.calculateEta(1000, 1000, 5f, false, false));
        // A negative rate empties: 300 / 20 = 15 s. With the draining flag set, a positive 20
        // gives the same EMPTY_IN of 15 s.
        assertEquals(new EtaResult(EtaType.EMPTY_IN, 15), MetricResolver.calculateEta(300, 1000, -20f, false, false));
        assertEquals(new EtaResult(EtaType.EMPTY_IN, 15), MetricResolver.calculateEta(300, 1000, 20f, false, true));
        // A rate of 0.0005 is too small to give any ETA. NaN reads as STATIONARY, and the infinite
        // flag gives INFINITE whatever the rate.
        assertFalse(MetricResolver.calculateEta(300, 1000, 0.0005f, false, false).hasEta());
        assertEquals(EtaType.STATIONARY, MetricResolver.calculateEta(300, 1000, Float.NaN, false, false).type());
        assertEquals(EtaType.INFINITE, MetricResolver.calculateEta(300, 1000, 10f, true, false).type());
        // 36610 / 10 = 3661 s, which is 1 h, 1 m and 1 s.
        assertEquals("1h 1m 1s", MetricResolver.calculateEta(0, 36610, 10f, false, false).formatted());
    }

    @Test
    void durationsShowTheThreeLargestNonZeroUnits() {
        // A negative duration shows a dash, while zero shows "0s".
        assertEquals("—", MetricResolver.formatDuration(-1));
        assertEquals("0s", MetricResolver.formatDuration(0));
        assertEquals("59s", MetricResolver.formatDuration(59));
        assertEquals("1m", MetricResolver.formatDuration(60));
        // 86400 + 3661 = 1d 1h 1m 1s, and keeping the three largest units drops the seconds. 86405
        // s is 1d 0h 0m 5s, and zero units are skipped, giving "1d 5s".
        assertEquals("1d 1h 1m", MetricResolver.formatDuration(86400 + 3661));
        assertEquals("1d 5s", MetricResolver.formatDuration(86405));
        // A month is counted as 2,630,016 s (30.44 days) and a year as 31,557,600 s (365.25 days).
        assertEquals("3mo 2d", MetricResolver.formatDuration(3 * 2_630_016L + 2 * 86400));
        assertEquals("1y", MetricResolver.formatDuration(31_557_600L));
    }

    @Test
    void compactNumbers() {
        // Below 1000 the number is printed whole. Larger values get one decimal and a k, M or G
        // suffix, with the sign kept. NaN prints "0", and both positive infinity and
        // Long.MAX_VALUE (about 9.22e18 once widened to float) print ∞.
        assertEquals("999", MetricResolver.formatCompactNumber(999f));
        assertEquals("1.5k", MetricResolver.formatCompactNumber(1500f));
        assertEquals("-1.5k", MetricResolver.formatCompactNumber(-1500f));
        assertEquals("2.5M", MetricResolver.formatCompactNumber(2_500_000f));
        assertEquals("3.0G", MetricResolver.formatCompactNumber(3e9f));
        assertEquals("0.5", MetricResolver.formatCompactNumber(0.5f));
        assertEquals("0", MetricResolver.formatCompactNumber(Float.NaN));
        assertEquals("∞", MetricResolver.formatCompactNumber(Float.POSITIVE_INFINITY));
        assertEquals("∞", MetricResolver.formatCompactNumber(Long.MAX_VALUE));
    }

    /**
     * Fixture: items at 12.5/s, and water at 250 mB/s holding 2500 of 10000. Speed is -96, with
     * stress 6144 of a capacity of 8192, and the state is STARVED. Storage holds 500 of 1000 at a
     * net rate of 10, with logistics flag 1 meaning it has storage.
     */
    private static TelemetryData data(short disabledMask) {
        return new TelemetryData(12.5f, true, 250f, true, "Water", 2500, 10000, 0f, false, 0f, false, "", 0, 0,
                -96f, 6144f, 8192f, 0f, true, null, BottleneckState.STARVED, new IntArrayList(), new IntArrayList(),
                new float[18], disabledMask, false, 0f, 0f, 0f, 0, 0.0, 0.0, (byte) 0, false, 0, 0,
                500, 1000, 10f, (byte) 1, null, DirectionalIo.NONE, BottleneckState.IDLE, 0f);
    }

    @Test
    void templatePlaceholders() {
        // Expected values: 6144 shows as 6.1k and 8192 as 8.2k, the load is 6144/8192 = 75%, and
        // the headroom is 2048, shown as +2.0k. The fluid is at 2500/10000 = 25.0%, storage at
        // 500/1000 = 50.0%, and the ETA is (1000-500)/10 = 50 s. The state carries the §e colour
        // code, and the unknown {other} is left as written.
        String template = "{name}: {speed} RPM {dir} | {stress}/{cap} SU ({load_pct}%) {headroom} | {state} | {items} | {fluids} {fluid_pct}% | {storage} {eta} | {other}";
        assertEquals("Press: 96.0 RPM CCW ⟲ | 6.1k/8.2k SU (75%) +2.0k | §eStarved | 12.5 /s | Water 250.0 mB/s 25.0% | 📦 50.0% ⏳ 50s | {other}",
                MetricResolver.resolveTemplate(template, "Press", data((short) 0)));
        // Kinetic (0x08) and items (0x01) turned off by the server; an ETA given by the caller wins; no name gives the HUD title.
        assertEquals("Machine: — RPM — | Disabled by server | ⏳ 1h 1m 40s",
                MetricResolver.resolveTemplate("{name}: {speed} RPM {dir} | {items} | {eta}", null, data((short) 0x09),
                        new EtaResult(EtaType.EMPTY_IN, 3700)));
        // An empty template resolves to an empty string.
        assertEquals("", MetricResolver.resolveTemplate("", "Press", data((short) 0)));
    }

    @Test
    void blockNameFallsBackWhenTheNameIsAnUnresolvedFormatString() {
        // A name holding the unresolved specifier "%1$s" is rejected, and the block's registry id
        // is shown instead. A lone % as in "50% Furnace" is kept as is. A position where nothing
        // was placed gives "Machine".
        Block odd = BuiltInRegistries.BLOCK.register(Identifier.parse("test:odd_drawer"), new Block() {
            @Override public MutableComponent getName() { return Component.literal("%1$s Drawer"); }
        });
        Block percent = BuiltInRegistries.BLOCK.register(Identifier.parse("test:percent"), new Block() {
            @Override public MutableComponent getName() { return Component.literal("50% Furnace"); }
        });
        game.level.setBlock(new BlockPos(0, 64, 0), odd.defaultBlockState());
        game.level.setBlock(new BlockPos(1, 64, 0), percent.defaultBlockState());
        game.level.setBlock(new BlockPos(2, 64, 0), GameSession.state("minecraft:chest"));

        assertEquals("test:odd_drawer", MetricResolver.getBlockOrMachineName(game.clientLevel, new BlockPos(0, 64, 0)));
        assertEquals("50% Furnace", MetricResolver.getBlockOrMachineName(game.clientLevel, new BlockPos(1, 64, 0)));
        assertEquals("Chest", MetricResolver.getBlockOrMachineName(game.clientLevel, new BlockPos(2, 64, 0)));
        assertEquals("Machine", MetricResolver.getBlockOrMachineName(game.clientLevel, new BlockPos(3, 64, 0)));
    }

    @Test
    void parseHexColorAcceptsRgbAndArgbForms() {
        // A 6-digit colour gets alpha FF, while an 8-digit one keeps its own alpha. The #, 0x and
        // 0X prefixes, surrounding spaces and lowercase digits are all accepted. Any input that
        // fails to parse returns the fallback unchanged, so 0x80000007 keeps its 0x80 alpha.
        assertEquals(0xFF00FFCC, ClientConfig.parseHexColor("#00FFCC", 1));
        assertEquals(0x80112233, ClientConfig.parseHexColor("#80112233", 1));
        assertEquals(0xFF00FF00, ClientConfig.parseHexColor("0x00FF00", 1));
        assertEquals(0x0A0B0C0D, ClientConfig.parseHexColor(" 0X0A0B0C0D ", 1));
        assertEquals(0xFFABCDEF, ClientConfig.parseHexColor("abcdef", 1));
        for (String bad : new String[] {null, "", "  ", "#", "#GG0000", "red"}) {
            assertEquals(0x80000007, ClientConfig.parseHexColor(bad, 0x80000007), String.valueOf(bad));
        }
        ClientConfig.COLOR_ITEMS.set("not a colour");
        // This overload reads the config value and falls back when the value fails to parse. With
        // a valid value, the fallback of 0 plays no part.
        assertEquals(0xFF123456, ClientConfig.parseHexColor(ClientConfig.COLOR_ITEMS, 0x123456), "a 6-digit fallback gets full alpha");
        ClientConfig.COLOR_ITEMS.set("#FFD54F");
        assertEquals(0xFFFFD54F, ClientConfig.parseHexColor(ClientConfig.COLOR_ITEMS, 0));
    }
}
