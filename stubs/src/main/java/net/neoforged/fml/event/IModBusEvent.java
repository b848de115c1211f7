// Stand-in for NeoForge (FML): marker for events posted on a mod's own bus
// (build that bus with BusBuilder.builder().markerType(IModBusEvent.class)).
package net.neoforged.fml.event;

public interface IModBusEvent {
}
