/*
 * Scores of one answer, parsed from the service response; words keeps the response order.
 */
package com.tencent.taisdk;

import java.util.List;

public class TAIOralEvaluationRet {
    public String sessionId;
    public double pronAccuracy;
    public double pronFluency;
    public double pronCompletion;
    public double suggestedScore;
    public String audioUrl;
    public List<TAIOralEvaluationWord> words;
}
