// Stand-in for NeoForge: mod-bus event where mods register their key mappings.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping> keyMappings = new ArrayList<>();

    public void register(KeyMapping mapping) { keyMappings.add(mapping); }

    /** Host: the mappings registered during this event, in order. */
    public List<KeyMapping> getKeyMappings() { return List.copyOf(keyMappings); }
}
