/*
 * Wraps a binder client proxy, recognised by a class name ending in "$Stub$Proxy", in a dynamic
 * proxy that implements the given interface and forwards every call to it. If a call fails with a
 * SecurityException carrying the incorrect-interface message, the failure is logged and the call
 * returns the default value for its return type. Any other failure is rethrown as its underlying
 * cause. A null argument, or an object of any other class, is handed back unchanged.
 */
package com.zaltatro.datashow.utils;

import com.zaltatro.common.utils.LogUtil;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 给 Binder 代理对象包一层动态代理，吞掉接口不匹配导致的 SecurityException
 */
public class BinderProxyHelper {
    public static Object getSuppressedProxy(Object original, Class interfaceClass) {
        if (interfaceClass == null || original == null
                || !original.getClass().getName()
                .endsWith("$Stub$Proxy")) {
            LogUtil.debug("lzm", "getExceptionSupressedProxy - do nothing");
            return original;
        }

        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                try {
                    // The Method comes from interfaceClass, so original must implement that
                    // interface. Unwrapping the InvocationTargetException below lets callers see
                    // the same exception type a direct call would throw.
                    return method.invoke(original, args);
                } catch (InvocationTargetException e) {
                    if (e.getCause() != null && e.getCause() instanceof SecurityException
                            && "Binder invocation to an incorrect interface".equals(e.getCause().getMessage())) {
                        LogUtil.printException("lzm", e);
                    } else {
                        LogUtil.debug("lzm", "getExceptionSupressedProxy - rethrow exception");
                        throw e.getCause();
                    }
                }

                // 返回类型的默认值
                Class returnType = method.getReturnType();
                // The defaults are false for boolean and null for void and object types. Other
                // primitives get the zero read from a fresh one-element array, e.g. 0 for int or
                // 0.0 for double.
                if (returnType.isPrimitive()) {
                    if (returnType == boolean.class) {
                        return false;
                    } else {
                        // the 0 of the method's own primitive type
                        return returnType == void.class ? null : Array.get(Array.newInstance(returnType, 1), 0);
                    }
                } else {
                    return null;
                }
            }
        };

        return Proxy.newProxyInstance(original.getClass().getClassLoader(),
                new Class[]{interfaceClass}, handler);
    }
}
