// Stand-in for the router library (not served): a registry of service implementations keyed by their service interfaces.
package com.wyjson.router;

import android.app.Application;

import com.wyjson.router.interfaces.IService;

import java.util.HashMap;
import java.util.Map;

public final class GoRouter {
    private static volatile GoRouter instance;

    private final Map<Class<?>, Class<? extends IService>> implementations = new HashMap<>();
    private final Map<Class<?>, IService> services = new HashMap<>();

    private GoRouter() {
    }

    public static GoRouter getInstance() {
        if (instance == null) {
            synchronized (GoRouter.class) {
                if (instance == null) {
                    instance = new GoRouter();
                }
            }
        }
        return instance;
    }

    /** Registers the services of the app's route module. */
    public static synchronized void autoLoadRouteModule(Application app) {
        RouteModule.load(getInstance());
    }

    /** Registers an implementation under every service interface it implements. */
    public synchronized void addService(Class<? extends IService> implementation) {
        for (Class<?> c = implementation; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Class<?> type : c.getInterfaces()) {
                if (type != IService.class && IService.class.isAssignableFrom(type)) {
                    implementations.put(type, implementation);
                    services.remove(type);
                }
            }
        }
    }

    /** The single instance of the implementation registered for the type, created and initialised on first use; null if none. */
    public synchronized <T> T getService(Class<T> type) {
        IService service = services.get(type);
        if (service == null) {
            Class<? extends IService> implementation = implementations.get(type);
            if (implementation == null) {
                return null;
            }
            try {
                service = implementation.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + implementation.getName(), e);
            }
            services.put(type, service);
            service.init();
        }
        @SuppressWarnings("unchecked")
        T result = (T) service;
        return result;
    }
}
