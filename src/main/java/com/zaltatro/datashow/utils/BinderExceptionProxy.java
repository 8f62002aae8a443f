/*
 * Wraps a Binder client proxy in a dynamic proxy for one interface, so that one specific
 * SecurityException becomes a default return value instead of an exception. Null inputs are
 * returned unchanged. So is any object whose class name does not end in "$Stub$Proxy", the naming
 * used by AIDL-generated client proxies. Every call on the wrapper is forwarded reflectively to
 * the wrapped object.
 */
package com.zaltatro.datashow.utils;

import com.zaltatro.common.utils.LogUtil;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class BinderExceptionProxy {
    /**
     * The returned object implements only cls, so callers must cast it to that interface, not to
     * the target's class.
     */
    public static Object createSuppressingProxy(final Object target, Class cls) {
        if (cls == null || target == null
                || !target.getClass().getName().endsWith("$Stub$Proxy")) {
            LogUtil.log("qyt", "getExceptionSupressedProxy - do nothing");
            return target;
        }

        InvocationHandler handler = new InvocationHandler() {

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                try {
                    return method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    // Only this exact message matches; a SecurityException with any other message
                    // falls through to the rethrow.
                    if (e.getCause() != null && (e.getCause() instanceof SecurityException)) {
                        String message = e.getCause().getMessage();
                        if ("Binder invocation to an incorrect interface"
                                .equals(message)) {
                            LogUtil.logException("qyt", e);
                            Class type = method.getReturnType();
                            // The substitute result must fit the declared return type, because
                            // returning null where a primitive is expected makes the proxy throw.
                            if (!type.isPrimitive()) {
                                return null;
                            } else {
                                if (type == Boolean.TYPE) {
                                    return false;
                                } else {
                                    // the 0 of the method's own primitive type
                                    return type == void.class ? null : Array.get(Array.newInstance(type, 1), 0);
                                }
                            }
                        }
                    }
                    LogUtil.log("qyt", "getExceptionSupressedProxy - rethrow exception");
                    // Rethrowing the cause means callers see the exception the target itself
                    // threw, as they would without the proxy.
                    throw e.getCause();
                }
            }
        };

        return Proxy.newProxyInstance(target.getClass().getClassLoader(),
                new Class[] {
                        cls
                }, handler);
    }
}
