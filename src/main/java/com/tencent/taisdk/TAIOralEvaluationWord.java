/*
 * Per-word scores, parsed from one entry of the response's Words array.
 */
package com.tencent.taisdk;

public class TAIOralEvaluationWord {
    public String word;
    public double pronAccuracy;
    public double pronFluency;
    public int matchTag;
}
