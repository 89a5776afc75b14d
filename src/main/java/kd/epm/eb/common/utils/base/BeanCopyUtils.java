package kd.epm.eb.common.utils.base;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Copies the state of one bean into another of the same class.
 */
public class BeanCopyUtils {

    /**
     * Copies every instance field (of the class and its superclasses) from source to target, a
     * shallow copy. Fields are copied directly, so overloaded setters do not matter.
     */
    public static void copyProperties(Object target, Object source) {
        if (target == null || source == null) {
            return;
        }
        Class<?> type = source.getClass();
        // Walks up to, but not including, Object.
        while (type != null && type != Object.class) {
            // Only classes the target is an instance of are copied, so a target of a superclass
            // gets just the shared fields.
            if (type.isInstance(target)) {
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    // Static and final fields are skipped, so they keep the target's values.
                    if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                        continue;
                    }
                    try {
                        // Lets private fields be read and written.
                        field.setAccessible(true);
                        // Shallow copy: references, lists among them, end up shared by both
                        // objects.
                        field.set(target, field.get(source));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException("cannot copy " + field, e);
                    }
                }
            }
            type = type.getSuperclass();
        }
    }
}
