// Stand-in for Minecraft's client launcher (net.minecraft.client.main.Main): starts the client and
// an integrated server in one process, loads the mod through the loader named by the first
// argument (forge or neoforge), builds a small world, aims the player at a chest that is being
// filled, and runs ticks and frames, printing what the HUD draws and the last overlay message.
package net.minecraft.client.main;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.material.Fluids;

import standin.GameSession;
import standin.StorageBlockEntity;

import com.pelvatec.machinemetrics.client.KeyBindings;

public class Main {
    public static void main(String[] args) throws Exception {
        GameSession game = new GameSession(args.length > 0 ? args[0] : "forge").load();
        System.out.println("Loaded machinemetrics on " + (game.forge ? "Forge" : "NeoForge") + "; key mappings: "
                + game.keyMappings.stream().map(k -> k.getName()).toList());

        Item cobblestone = BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace("cobblestone"), new Item());
        BlockPos chestPos = new BlockPos(0, 64, 0);
        StorageBlockEntity chest = game.placeStorage("minecraft:chest", chestPos, 27, 0, 0, 0);
        BlockPos cauldronPos = new BlockPos(3, 64, 0);
        StorageBlockEntity cauldron = game.placeStorage("minecraft:cauldron", cauldronPos, 0, 1, 1000, 0);
        int[] tick = {0};
        game.tickers.add(() -> chest.addItems(tick[0] / 16 % 27, cobblestone, 4));
        game.tickers.add(() -> cauldron.addFluid(0, Fluids.WATER, tick[0] % 2 == 0 ? 50 : 0));
        game.aimAt(chestPos, Direction.SOUTH);

        for (tick[0] = 1; tick[0] <= 80; tick[0]++) {
            if (tick[0] == 40) KeyBindings.PIN_TARGET_KEY.click();
            if (tick[0] == 45) game.aimAt(cauldronPos, Direction.SOUTH);
            game.tick();
            GuiGraphicsExtractor frame = game.frame();
            if (tick[0] % 10 == 0) {
                System.out.println("--- tick " + tick[0]);
                frame.drawnText().forEach(line -> System.out.println("  " + line));
                if (game.player.getLastOverlayMessage() != null) {
                    System.out.println("  overlay: " + game.player.getLastOverlayMessage().getString());
                }
            }
            Thread.sleep(50);
        }
    }
}
