/*
 * Receiver for a math correction outcome: a result on success, a TAIError otherwise.
 */
package com.tencent.taisdk;

public interface TAIMathCorrectionCallback {
    void onSuccess(TAIMathCorrectionRet result);

    void onError(TAIError error);
}
