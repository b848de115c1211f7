// Stand-in host (the game's part, for the launcher and the tests): one world seen by the client and
// the integrated server, the mod loaded through Forge's or NeoForge's stand-in, and the client's
// ticks and frames.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class GameSession {
    public static final String MOD_ID = "machinemetrics";

    public final boolean forge;
    public final Minecraft mc = Minecraft.getInstance();
    public final ServerLevel level = new ServerLevel(Level.OVERWORLD);
    public final ClientLevel clientLevel = new ClientLevel(level);
    public final MinecraftServer server = new MinecraftServer(level);
    public final LocalPlayer player;
    public final ServerPlayer serverPlayer;
    /** What the world does each tick (machines filling and emptying their storage). */
    public final List<Runnable> tickers = new ArrayList<>();

    public Object mod;
    public List<KeyMapping> keyMappings = List.of();
    public net.minecraftforge.fml.ModContainer forgeContainer;
    public ForgeLayeredDraw layers;
    public net.neoforged.fml.ModContainer neoContainer;

    /** Starts the client and the integrated server, connected, with the player at the origin. */
    public GameSession(String loader) {
        forge = switch (loader) {
            case "forge" -> true;
            case "neoforge" -> false;
            default -> throw new IllegalArgumentException("Unknown loader: " + loader + " (forge or neoforge)");
        };
        UUID id = UUID.nameUUIDFromBytes("Player".getBytes());
        player = new LocalPlayer(clientLevel, id);
        serverPlayer = new ServerPlayer(level, id);
        server.setPlayer(serverPlayer);
        mc.level = clientLevel;
        mc.player = player;
        mc.connect(server);
    }

    /** Constructs the mod's @Mod class as the loader would and posts the loader's registration events. */
    public GameSession load() throws ReflectiveOperationException {
        String name = forge ? "com.pelvatec.machinemetrics.forge.MachinemetricsForge"
                : "com.pelvatec.machinemetrics.neoforge.MachinemetricsNeoForge";
        Class<?> cls = Class.forName(name);
        if (forge) {
            if (!MOD_ID.equals(cls.getAnnotation(net.minecraftforge.fml.common.Mod.class).value())) throw new IllegalStateException(name);
            forgeContainer = new net.minecraftforge.fml.ModContainer(MOD_ID);
            FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(forgeContainer);
            mod = cls.getConstructor(FMLJavaModLoadingContext.class).newInstance(context);
            var keys = new net.minecraftforge.client.event.RegisterKeyMappingsEvent();
            context.getModEventBus().post(keys);
            keyMappings = keys.getKeyMappings();
            layers = new ForgeLayeredDraw();
            context.getModEventBus().post(new AddGuiOverlayLayersEvent(layers));
        } else {
            if (!MOD_ID.equals(cls.getAnnotation(net.neoforged.fml.common.Mod.class).value())) throw new IllegalStateException(name);
            IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
            neoContainer = new net.neoforged.fml.ModContainer(MOD_ID);
            mod = cls.getConstructor(IEventBus.class, net.neoforged.fml.ModContainer.class).newInstance(modBus, neoContainer);
            keyMappings = modBus.post(new net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent()).getKeyMappings();
            modBus.post(new RegisterPayloadHandlersEvent());
        }
        return this;
    }

    /** The block registered under minecraft-style id, registered on first use. */
    public static Block block(String id) {
        Identifier key = Identifier.parse(id);
        return BuiltInRegistries.BLOCK.get(key).map(holder -> holder.value()).orElseGet(() -> BuiltInRegistries.BLOCK.register(key, new Block()));
    }

    public static BlockState state(String id) {
        return block(id).defaultBlockState();
    }

    /** Places a storage block entity of the given block id. */
    public StorageBlockEntity placeStorage(String id, BlockPos pos, int slots, int tanks, int tankCapacity, int energyCapacity) {
        StorageBlockEntity be = new StorageBlockEntity(pos, state(id), slots, tanks, tankCapacity, energyCapacity);
        level.setBlockEntity(be);
        return be;
    }

    /** Stands the player two blocks out from the face of pos and looks at that face's centre. */
    public void aimAt(BlockPos pos, Direction face) {
        Vec3 target = Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
        Vec3 eye = target.add(face.getStepX() * 2.0, face.getStepY() * 2.0, face.getStepZ() * 2.0);
        player.setPos(eye.x, eye.y - 1.62, eye.z);
        player.lookAt(target);
        serverPlayer.copyPositionAndAim(player);
        mc.updateHitResult();
    }

    /** One game tick: the world's machines, then the client tick event. */
    public void tick() {
        tickers.forEach(Runnable::run);
        mc.updateHitResult();
        if (forge) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        } else {
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
    }

    /** One frame of the GUI, returned with everything drawn on it. */
    public GuiGraphicsExtractor frame() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(mc.guiWidth, mc.guiHeight);
        if (forge) {
            layers.render(graphics, DeltaTracker.ZERO);
        } else {
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, DeltaTracker.ZERO));
        }
        return graphics;
    }

    /** Opens the mod's config screen through the factory the mod registered, as the mod list does. */
    public Screen openConfigScreen() {
        Screen screen = forge
                ? forgeContainer.getCustomExtension(ConfigScreenHandler.ConfigScreenFactory.class).orElseThrow()
                        .screenFunction().apply(mc, mc.screen)
                : neoContainer.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(neoContainer, mc.screen);
        mc.setScreen(screen);
        return screen;
    }
}
