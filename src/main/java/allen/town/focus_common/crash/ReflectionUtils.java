package allen.town.focus_common.crash;

import allen.town.focus_common.util.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflective access to fields and methods hidden from the public API (declared on the class or one
 * of its superclasses); failures are logged and answered with null / false.
 */
public final class ReflectionUtils {
    private ReflectionUtils() {
    }

    private static Field findField(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        return null;
    }

    /** The value of target's field name, or null. */
    public static Object getField(Object target, String name) {
        if (target == null) {
            return null;
        }
        try {
            Field field = findField(target.getClass(), name);
            return field == null ? null : field.get(target);
        } catch (Exception e) {
            Logger.error(e, "read field %s", name);
            return null;
        }
    }

    /** The value of the first field of target whose type is type, or null. */
    public static Object getFieldOfType(Object target, Class<?> type) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getType() == type) {
                    try {
                        field.setAccessible(true);
                        return field.get(target);
                    } catch (Exception e) {
                        Logger.error(e, "read field of type %s", type.getName());
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /** The value of the static field name of type, or null. */
    public static Object getStaticField(Class<?> type, String name) {
        try {
            Field field = findField(type, name);
            return field == null ? null : field.get(null);
        } catch (Exception e) {
            Logger.error(e, "read static field %s", name);
            return null;
        }
    }

    /** Sets target's field name to value; true when it was set. */
    public static boolean setField(Object target, String name, Object value) {
        try {
            Field field = findField(target.getClass(), name);
            if (field == null) {
                return false;
            }
            field.set(target, value);
            return true;
        } catch (Exception e) {
            Logger.error(e, "write field %s", name);
            return false;
        }
    }

    /** The result of target's no-argument method name, or null. */
    public static Object invokeMethod(Object target, String name) {
        if (target == null) {
            return null;
        }
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name);
                method.setAccessible(true);
                return method.invoke(target);
            } catch (NoSuchMethodException ignored) {
                // look in the superclass
            } catch (Exception e) {
                Logger.error(e, "invoke %s", name);
                return null;
            }
        }
        return null;
    }
}
