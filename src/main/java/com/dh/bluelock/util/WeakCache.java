package com.dh.bluelock.util;

import java.util.WeakHashMap;

/**
 * 键为弱引用的缓存。
 */
public class WeakCache extends WeakHashMap {
}
