package com.zaltatro.common.dynamic;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Stand-in for the host app's reflection helper.
 */
public class ReflectUtil {
    public static Object getFieldValue(Object target, String name) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static Object invokeMethod(Class<?> cls, String name, Object target) throws Exception {
        Method method = cls.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
    }
}
