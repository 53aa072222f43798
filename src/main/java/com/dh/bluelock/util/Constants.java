/*
 * A single compile-time constant, inlined wherever it is read.
 */
package com.dh.bluelock.util;

public final class Constants {
    // 调试日志开关，logDebug 读它
    public static final boolean DEBUGGABLE = false;
}
