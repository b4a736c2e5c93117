/*
 * Returns the SDK version as a fixed string.
 */
package com.tencent.taisdk;

public class TAIManager {
    public static String getVersion() {
        return "1.0.0";
    }
}
