// Stand-in for NeoForge 21.1: only what the calsavan mod calls.
package net.neoforged.bus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.jodah.typetools.TypeResolver;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;

// The host's event bus: listeners sorted by priority, then by registration order.
public class EventBus implements IEventBus {
    private record Listener(Class<?> eventType, EventPriority priority, boolean receiveCanceled,
                            Consumer<Event> action) {}

    private final String name;
    private final List<Listener> listeners = new ArrayList<>();

    public EventBus(String name) {
        this.name = name;
    }

    @Override
    public void register(Object target) {
        if (register(target, type -> true) == 0) {
            Class<?> type = target instanceof Class<?> c ? c : target.getClass();
            throw new IllegalArgumentException(type.getName() + " has no @SubscribeEvent methods, but register was called on the "
                + name + " bus. Are you missing an annotation?");
        }
    }

    // Host-internal: registers the @SubscribeEvent methods whose event type passes the filter; returns how many.
    public int register(Object target, Predicate<Class<?>> eventFilter) {
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        int found = 0;
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                SubscribeEvent ann = m.getAnnotation(SubscribeEvent.class);
                if (ann == null) {
                    continue;
                }
                boolean isStatic = Modifier.isStatic(m.getModifiers());
                if (isClass && !isStatic) {
                    throw new IllegalArgumentException("Expected @SubscribeEvent method " + m
                        + " to be static because register() was called with a class type");
                }
                if (!isClass && isStatic) {
                    throw new IllegalArgumentException("Expected @SubscribeEvent method " + m
                        + " to NOT be static because register() was called with an instance");
                }
                Class<?>[] params = m.getParameterTypes();
                if (params.length == 1 && !eventFilter.test(params[0])) {
                    continue;
                }
                addMethod(isClass ? null : target, m, ann);
                found++;
            }
            if (isClass) {
                break;
            }
        }
        return found;
    }

    private void addMethod(Object owner, Method m, SubscribeEvent ann) {
        Class<?>[] params = m.getParameterTypes();
        if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
            throw new IllegalArgumentException("@SubscribeEvent method " + m + " must take exactly one Event");
        }
        m.setAccessible(true);
        add(params[0], ann.priority(), ann.receiveCanceled(), event -> {
            try {
                m.invoke(owner, event);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException re) throw re;
                if (cause instanceof Error err) throw err;
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, listener.getClass());
        if (type == null || type == TypeResolver.Unknown.class || !Event.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException("Could not resolve the event type of listener " + listener);
        }
        add(type, EventPriority.NORMAL, false, (Consumer<Event>) listener);
    }

    // Host-internal: a listener for an event type given explicitly.
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Class<T> type, Consumer<T> listener) {
        add(type, EventPriority.NORMAL, false, (Consumer<Event>) listener);
    }

    /**
     * Any event type is accepted here; in NeoForge a mod bus rejects listeners for events not
     * marked IModBusEvent, and the game bus rejects those that are.
     */
    private synchronized void add(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> action) {
        Listener l = new Listener(type, priority, receiveCanceled, action);
        int i = 0;
        while (i < listeners.size() && listeners.get(i).priority().ordinal() <= priority.ordinal()) {
            i++;
        }
        listeners.add(i, l);
    }

    @Override
    public <T extends Event> T post(T event) {
        List<Listener> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(listeners);
        }
        ICancellableEvent cancellable = event instanceof ICancellableEvent c ? c : null;
        for (Listener l : snapshot) {
            if (!l.eventType().isInstance(event)) continue;
            if (cancellable != null && cancellable.isCanceled() && !l.receiveCanceled()) continue;
            l.action().accept(event);
        }
        return event;
    }

    @Override
    public String toString() {
        return "EventBus[" + name + "]";
    }
}
