/*
 * Acts as a small reflection-based dependency container. inject returns one cached instance per
 * class, building it on first request by calling the class's first declared constructor and
 * injecting each argument's type in turn. Context arguments instead get the application context
 * saved by initialize, which must run first or those arguments stay null. create builds a fresh,
 * uncached object whose dependencies are still the shared ones.
 */
package dorberix.verbnox.utility;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

public class Injector {

    private static final ILogger logger = LogManager.getLogger();

    /**
     * Guarded by the Injector class lock. A failed build is stored as null, so the next inject for
     * that class retries it.
     */
    private static final Map<Class<?>, Object> instanceMap = new HashMap<>();
    private static WeakReference<Context> contextWeakReference;

    public static <T> T create(Class<T> clazz) {
        return createInstance(clazz);
    }

    @SuppressWarnings("unchecked")
    private static <T> T createInstance(Class<T> clazz) {
        // The class should declare exactly one constructor, because reflection lists constructors
        // in no fixed order. With none, as for an interface, indexing fails and null is returned.
        try {
            logger.info("[createInstance] Create " + clazz.getName());
            // Dynamically find the first declared constructor of the class
            Constructor<?> constructor = clazz.getDeclaredConstructors()[0];
            constructor.setAccessible(true);

            // Get the parameter types of the constructor
            Class<?>[] parameterTypes = constructor.getParameterTypes();
            Object[] parameters = new Object[parameterTypes.length];

            logger.info("[createInstance] -> Start constructor " + clazz.getName() + ".");

            // Recursively create instances for constructor parameters
            for (int i = 0; i < parameterTypes.length; i++) {
                logger.info("[createInstance] -- Arg: " + parameterTypes[i].getName());
                // Exact match only: a parameter typed as a Context subclass is injected instead.
                if (parameterTypes[i] == Context.class) {
                    // If the parameter is a Context, use the stored WeakReference to Context
                    Context context = contextWeakReference != null ? contextWeakReference.get() : null;
                    if (context != null) {
                        parameters[i] = context;
                    } else {
                        logger.error("[createInstance] Context reference is null. Make sure to initialize InjectionUtility with a valid context.");
                    }
                } else {
                    // Re-enters inject while the class lock is already held, which works because
                    // the lock is reentrant. A dependency cycle would recurse until the stack
                    // overflows.
                    parameters[i] = inject(parameterTypes[i]);
                }
            }

            logger.info("[createInstance] <- Stop constructor: " + clazz.getName() + ".");

            // Invoke the constructor with the injected parameters
            return (T) constructor.newInstance(parameters);
        } catch (Exception e) {
            // Any failure, including one thrown by the constructor itself, returns null.
            e.printStackTrace();
            return null;
        }
    }

    public static void initialize(Context context) {
        contextWeakReference = new WeakReference<>(context.getApplicationContext());
    }

    @SuppressWarnings("unchecked")
    public static <T> T inject(Class<T> clazz) {
        Object instance;
        synchronized (Injector.class) {
            instance = instanceMap.get(clazz);
            if (instance == null) {
                instance = createInstance(clazz);
                instanceMap.put(clazz, instance);
            }
        }
        return (T) instance;
    }

}
