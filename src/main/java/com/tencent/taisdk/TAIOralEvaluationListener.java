/*
 * Receives volume and end-of-speech events from TAIOralEvaluation's record thread, and
 * per-fragment answers from its send path.
 */
package com.tencent.taisdk;

public interface TAIOralEvaluationListener {
    /**
     * One answer per fragment; ret is null when err.code is not 0.
     */
    void onEvaluationData(TAIOralEvaluationData data, TAIOralEvaluationRet ret, TAIError err);

    /**
     * The answer to the last fragment, after its onEvaluationData.
     */
    void onFinalEvaluationData(TAIOralEvaluationData data, TAIOralEvaluationRet ret, TAIError err);

    /**
     * Volume of the last read, 0 to 120.
     */
    void onVolumeChanged(int volume);

    /**
     * Called once a recording when the volume stays low for vadInterval ms.
     */
    void onEndOfSpeech();
}
