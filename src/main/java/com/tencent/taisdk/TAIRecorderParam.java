/*
 * Recorder settings read by the record loop; the defaults keep fragmenting and VAD off.
 */
package com.tencent.taisdk;

public class TAIRecorderParam {
    /**
     * Bytes of 16 kHz 16-bit PCM per fragment: 32000 is one second.
     */
    public int fragSize = 32000;
    public boolean fragEnable;
    public boolean vadEnable;
    /**
     * Milliseconds of low volume that end the speech.
     */
    public int vadInterval = 5000;
}
