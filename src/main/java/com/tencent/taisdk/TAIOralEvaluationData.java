/*
 * Filled by submit with the SeqId and the end flag; audio is added on the sender thread just
 * before sending.
 */
package com.tencent.taisdk;

/**
 * One fragment of a recording as sent for evaluation.
 */
public class TAIOralEvaluationData {
    /**
     * Counts from 1 within a recording.
     */
    public int seqId;
    public boolean bEnd;
    /**
     * MP3 when the param's fileType is 3, else raw PCM.
     */
    public byte[] audio;
}
