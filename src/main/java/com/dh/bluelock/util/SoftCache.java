/*
 * put and get wrap and unwrap values; other inherited HashMap methods, such as values or remove,
 * still see the SoftReference objects.
 */
package com.dh.bluelock.util;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * 值为软引用的缓存：内存紧张时值可被回收，之后 get 得到 null。
 */
public class SoftCache extends HashMap {

    @Override
    public Object put(Object key, Object value) {
        return unwrap(super.put(key, new SoftReference(value)));
    }

    @Override
    public Object get(Object key) {
        return unwrap(super.get(key));
    }

    private static Object unwrap(Object ref) {
        return ref == null ? null : ((SoftReference) ref).get();
    }
}
