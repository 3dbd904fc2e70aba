// Stand-in for the T2Bus event-bus library, which no registry serves: calls every registered
// listener's @Subscribe method whose one parameter type fits the posted event.
package nl.javadude.t2bus;

import com.google.common.base.Throwables;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class T2Bus {
    private static final EventHandlerStrategy DIRECT = new EventHandlerStrategy() {
        @Override
        public void handle(Runnable handlerCall) {
            handlerCall.run();
        }
    };

    private final Set<Object> listeners = new CopyOnWriteArraySet<Object>();

    public void register(Object listener) {
        listeners.add(listener);
    }

    public void unregister(Object listener) {
        listeners.remove(listener);
    }

    public void post(Object event) {
        post(event, DIRECT);
    }

    public void post(final Object event, EventHandlerStrategy strategy) {
        for (final Object listener : listeners) {
            for (final Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes().length == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    strategy.handle(new Runnable() {
                        @Override
                        public void run() {
                            invoke(listener, method, event);
                        }
                    });
                }
            }
        }
    }

    private static void invoke(Object listener, Method method, Object event) {
        try {
            // Listener classes need not be public.
            method.setAccessible(true);
            method.invoke(listener, event);
        } catch (InvocationTargetException e) {
            Throwables.throwIfUnchecked(e.getCause());
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
