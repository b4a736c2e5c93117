/*
 * One checked formula: whether it is right, its text, answer, type, confidence and box in the
 * image.
 */
package com.tencent.taisdk;

import android.graphics.Rect;

public class TAIMathCorrectionItem {
    public boolean result;
    public String formula;
    public String answer;
    public String expressionType;
    public float itemConf;
    public Rect rect;
}
