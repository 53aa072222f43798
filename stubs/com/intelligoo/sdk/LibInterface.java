/*
 * 替身：代替门锁厂商 SDK（com.intelligoo.sdk）的回调接口，只有 ZensaZo 用到的成员。
 */
package com.intelligoo.sdk;

import android.os.Bundle;

public interface LibInterface {
    interface ManagerCallback {
        // 开门结果：0 成功，其余为门锁的结果码
        void setResult(int result, Bundle bundle);
    }
}
