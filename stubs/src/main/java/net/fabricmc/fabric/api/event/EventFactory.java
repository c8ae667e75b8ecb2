// Stand-in for Fabric's EventFactory (array-backed events: the invoker is rebuilt from the listeners on each register).
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.function.Function;

/**
 * Listeners are kept only in registration order here, whereas Fabric's array-backed events also
 * order listeners by registered phases.
 */
public final class EventFactory {
    private EventFactory() {
    }

    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new ArrayBackedEvent<>(type, invokerFactory);
    }

    private static final class ArrayBackedEvent<T> extends Event<T> {
        private final Function<T[], T> invokerFactory;
        private T[] handlers;

        @SuppressWarnings("unchecked")
        ArrayBackedEvent(Class<? super T> type, Function<T[], T> invokerFactory) {
            this.invokerFactory = invokerFactory;
            this.handlers = (T[]) Array.newInstance(type, 0);
            this.invoker = invokerFactory.apply(handlers);
        }

        @Override
        public synchronized void register(T listener) {
            if (listener == null) throw new NullPointerException("Tried to register a null listener!");
            handlers = Arrays.copyOf(handlers, handlers.length + 1);
            handlers[handlers.length - 1] = listener;
            invoker = invokerFactory.apply(handlers);
        }
    }
}
