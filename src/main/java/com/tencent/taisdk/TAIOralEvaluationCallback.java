/*
 * A single method, so callers can pass a lambda or a method reference, as the tests do.
 */
package com.tencent.taisdk;

/**
 * Result of starting or stopping a recording.
 */
public interface TAIOralEvaluationCallback {
    void onResult(TAIError error);
}
