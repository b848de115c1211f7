// Stand-in for Forge's event bus: listeners keyed by their event type, called in registration order.
package net.minecraftforge.eventbus.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;

public interface IEventBus {
    <E extends Event> void addListener(Consumer<E> listener);

    /** Calls every listener whose event type is assignable from the event's class. */
    void post(Event event);

    /** Host: a new, empty bus. */
    static IEventBus create() {
        record Listener(Class<?> type, Consumer<Event> consumer) {}
        List<Listener> listeners = new ArrayList<>();
        return new IEventBus() {
            @Override
            @SuppressWarnings("unchecked")
            public <E extends Event> void addListener(Consumer<E> listener) {
                Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, listener.getClass());
                if (type == TypeResolver.Unknown.class || !Event.class.isAssignableFrom(type))
                    throw new IllegalArgumentException("Cannot find the event type of listener " + listener);
                listeners.add(new Listener(type, (Consumer<Event>) listener));
            }

            @Override
            public void post(Event event) {
                for (Listener l : List.copyOf(listeners))
                    if (l.type().isInstance(event)) l.consumer().accept(event);
            }
        };
    }
}
