/*
 * Builds a dynamic proxy for a single interface whose handler ignores every call and returns the
 * default for the method's declared return type.
 */
package com.solrenex.lib.base.mvp;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

/**
 * Creates do-nothing implementations of view interfaces.
 */
public final class NoOp {

    private NoOp() {
    }

    /**
     * An instance of the interface whose methods do nothing and return default values: null,
     * false or zero.
     */
    @SuppressWarnings("unchecked")
    public static <V> V of(Class<V> cls) {
        // The handler also receives toString, equals and hashCode, so the proxy gives null, false
        // and 0 for them.
        return (V) Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[]{cls}, (proxy, method, args) -> {
            Class<?> type = method.getReturnType();
            // A one-element primitive array holds that type's default value.
            return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
        });
    }
}
