/*
 * A single read position moves through the PCM array. Each read copies from it, zeroes the rest of
 * the requested slice and sleeps for that slice's playing time. finished lets another thread wait
 * for the end, which is why position is volatile.
 */
package example;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;

/**
 * Feeds 16 kHz mono 16-bit PCM to Robolectric's AudioRecord at real-time pace, then silence.
 */
public class PacedAudioSource implements ShadowAudioRecord.AudioRecordSource {
    private final byte[] pcm;
    private volatile int position;

    public PacedAudioSource(byte[] pcm) {
        this.pcm = pcm;
    }

    /**
     * A 440 Hz tone of the given length.
     */
    public static byte[] tone(int millis) {
        // 16 kHz times 2 bytes is 32 bytes a millisecond: 2000 ms gives 64000 bytes, or 32000
        // samples.
        byte[] pcm = new byte[millis * 32];
        for (int i = 0; i < pcm.length / 2; i++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000));
            // Little-endian 16-bit samples, low byte first.
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    public boolean finished() {
        return position >= pcm.length;
    }

    @Override
    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        // Once position reaches the end, pcm.length - position is at most 0, and Math.max keeps
        // length at 0, so only silence is written.
        int length = Math.max(0, Math.min(sizeInBytes, pcm.length - position));
        Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0);
        System.arraycopy(pcm, position, audioData, offsetInBytes, length);
        position += length;
        try {
            // sizeInBytes / 32 is the slice's length in ms, so 3200 bytes sleep 100 ms. The full
            // requested size is always returned, with any silence counted.
            Thread.sleep(sizeInBytes / 32);
        } catch (InterruptedException ignored) {
        }
        return sizeInBytes;
    }
}
