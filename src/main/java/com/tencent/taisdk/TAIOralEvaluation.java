/*
 * Records microphone PCM on its own thread and has each piece scored by the cloud API, passing
 * every answer to the listener. startRecordAndEvaluation validates the param and starts
 * AudioRecord and the record thread. record reads buffers, reports volume and end of speech and,
 * in work mode 0 with fragments on, submits whole fragSize pieces. stopRecordAndEvaluation joins
 * the thread and submits what is left as the last fragment. submit numbers each fragment and
 * queues it on the single sender thread, which encodes, signs and posts it, then waits for its
 * answer.
 */
package com.tencent.taisdk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Base64;

import cloudapi.HttpCallback;
import cloudapi.HttpClient;
import cloudapi.HttpRequest;
import cloudapi.TencentSigner;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 口语评测: records 16 kHz mono 16-bit PCM and has it scored by the cloud API. Fragments are sent one
 * at a time, in SeqId order, on a thread of their own.
 */
public class TAIOralEvaluation {
    private static final int SAMPLE_RATE = 16000;
    /**
     * A read whose volume is below this counts as silence for end-of-speech detection.
     */
    private static final int VAD_VOLUME = 30;

    /**
     * Called directly by record and answer, so it must be set before a recording starts.
     */
    private TAIOralEvaluationListener listener;
    /**
     * The defaults leave fragments and VAD off, so unless this is replaced, all audio is sent as
     * one fragment at stop.
     */
    private TAIRecorderParam recorderParam = new TAIRecorderParam();
    /**
     * Volatile because stop clears it on the caller's thread while the record loop polls it; the
     * loop ends after its current read.
     */
    private volatile boolean recording;
    private AudioRecord audioRecord;
    private Thread recordThread;
    /**
     * A fresh single-thread executor per recording, shut down at stop, so the fragments of a
     * session are posted strictly one after another.
     */
    private ExecutorService sender;
    private TAIOralEvaluationParam param;
    private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    private int seqId;

    public void setListener(TAIOralEvaluationListener listener) {
        this.listener = listener;
    }

    public void setRecorderParam(TAIRecorderParam param) {
        this.recorderParam = param;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Only null is checked, in this order, and the first missing field is returned with code 1;
     * code 0 means every check passed.
     */
    private TAIError validateParam(TAIOralEvaluationParam param) {
        if (param.context == null) {
            return TAIError.error(1, "context invalid", null);
        }
        if (param.appId == null) {
            return TAIError.error(1, "appId invalid", null);
        }
        if (param.secretId == null) {
            return TAIError.error(1, "secretId invalid", null);
        }
        if (param.secretKey == null) {
            return TAIError.error(1, "secretKey invalid", null);
        }
        if (param.sessionId == null) {
            return TAIError.error(1, "sessionId invalid", null);
        }
        return TAIError.error(0, null, null);
    }

    /**
     * Calls back before returning: code 1 for a bad param, code 2 when AudioRecord cannot be
     * created or started, otherwise code 0 once the record thread runs.
     */
    public void startRecordAndEvaluation(TAIOralEvaluationParam param, TAIOralEvaluationCallback callback) {
        TAIError err = validateParam(param);
        if (err.code != 0) {
            callback.onResult(err);
            return;
        }
        final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            audioRecord.startRecording();
        } catch (Exception ex) {
            callback.onResult(TAIError.error(2, ex.getMessage(), null));
            return;
        }
        this.param = param;
        sender = Executors.newSingleThreadExecutor();
        seqId = 0;
        pcm.reset();
        recording = true;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record(bufferSize);
            }
        });
        recordThread.start();
        callback.onResult(TAIError.error(0, null, null));
    }

    /**
     * Needs a successful start, because it uses the thread, recorder and sender that start
     * created. Joining first means no read or submit can run alongside the final submit, so the
     * last fragment holds all remaining audio and the highest SeqId.
     */
    public void stopRecordAndEvaluation(TAIOralEvaluationCallback callback) {
        recording = false;
        try {
            recordThread.join();
        } catch (InterruptedException ignored) {
        }
        audioRecord.stop();
        audioRecord.release();
        // What was not sent yet goes as the last fragment, even when it is empty.
        submit(pcm.toByteArray(), true);
        sender.shutdown();
        // Code 0 here means the last fragment was queued; its answer arrives later through
        // onFinalEvaluationData.
        callback.onResult(TAIError.error(0, null, null));
    }

    private void record(int bufferSize) {
        byte[] buffer = new byte[bufferSize];
        int silentMs = 0;
        boolean speechEnded = false;
        while (recording) {
            int read = audioRecord.read(buffer, 0, buffer.length);
            if (read < 0) {
                break;
            }
            int volume = volume(buffer, read);
            listener.onVolumeChanged(volume);
            if (recorderParam.vadEnable && !speechEnded) {
                // 32 bytes of PCM per millisecond
                silentMs = volume < VAD_VOLUME ? silentMs + read / 32 : 0;
                // With vadInterval 300 and 40 ms reads, the eighth quiet read in a row reaches 320
                // and fires; recording itself goes on until stop.
                if (silentMs >= recorderParam.vadInterval) {
                    speechEnded = true;
                    listener.onEndOfSpeech();
                }
            }
            pcm.write(buffer, 0, read);
            if (param.workMode == 0 && recorderParam.fragEnable && pcm.size() >= recorderParam.fragSize) {
                byte[] all = pcm.toByteArray();
                int offset = 0;
                // E.g. 40000 bytes with fragSize 16000 submits two fragments, ends with offset
                // 32000 and writes the 8000 left over back into pcm.
                for (; all.length - offset >= recorderParam.fragSize; offset += recorderParam.fragSize) {
                    submit(Arrays.copyOfRange(all, offset, offset + recorderParam.fragSize), false);
                }
                pcm.reset();
                pcm.write(all, offset, all.length - offset);
            }
        }
    }

    /**
     * Decibels of the samples' RMS, 0 for silence and about 90 at full scale.
     */
    private static int volume(byte[] buffer, int length) {
        double sum = 0;
        // Little-endian samples: the low byte is masked to unsigned and the high byte keeps its
        // sign; an odd last byte is skipped.
        for (int i = 0; i + 1 < length; i += 2) {
            short sample = (short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8));
            sum += sample * sample;
        }
        double rms = Math.sqrt(sum / Math.max(1, length / 2));
        // The added 1 keeps silence at 0; e.g. rms 1000 gives 20*log10(1001), which is 60, and no
        // 16-bit input reaches the cap.
        return (int) Math.min(120, 20 * Math.log10(1 + rms));
    }

    /**
     * Runs on the record thread, or on the stopping thread after the join, so seqId and param are
     * never used by both at once.
     */
    private void submit(final byte[] pcmData, final boolean end) {
        final TAIOralEvaluationData data = new TAIOralEvaluationData();
        data.seqId = ++seqId;
        data.bEnd = end;
        // Captured so that a queued send keeps this session's param even if a new recording
        // replaces the field.
        final TAIOralEvaluationParam sessionParam = param;
        sender.execute(new Runnable() {
            @Override
            public void run() {
                data.audio = sessionParam.fileType == 3 ? encode(pcmData) : pcmData;
                send(sessionParam, data);
            }
        });
    }

    /**
     * Each fragment is a whole MP3 of its own, starting with a frame, so that the service can take it
     * alone and the fragments appended one after another still play.
     */
    private static byte[] encode(byte[] pcmData) {
        LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(SAMPLE_RATE, 16, 1, true, false),
                32, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] mp3 = new byte[encoder.getMP3BufferSize()];
        for (int offset = 0; offset < pcmData.length; offset += encoder.getPCMBufferSize()) {
            int length = Math.min(encoder.getPCMBufferSize(), pcmData.length - offset);
            out.write(mp3, 0, encoder.encodeBuffer(pcmData, offset, length, mp3));
        }
        out.write(mp3, 0, encoder.encodeFinish(mp3));
        encoder.close();
        return out.toByteArray();
    }

    /**
     * Runs on the sender thread and returns once the fragment is answered, so the next one waits.
     */
    private void send(TAIOralEvaluationParam param, final TAIOralEvaluationData data) {
        // The callback may run on another thread; countDown comes after answer, so the listener
        // has seen this fragment before the next one is sent.
        final CountDownLatch answered = new CountDownLatch(1);
        try {
            JSONObject httpParam = new JSONObject();
            httpParam.put("SeqId", data.seqId);
            httpParam.put("IsEnd", data.bEnd ? 1 : 0);
            httpParam.put("VoiceFileType", param.fileType);
            httpParam.put("VoiceEncodeType", 1);
            httpParam.put("UserVoiceData", Base64.encodeToString(data.audio, Base64.NO_WRAP));
            httpParam.put("SessionId", param.sessionId);
            // org.json removes a key that is put with null, so a null refText or soeAppId is left
            // out of the body.
            httpParam.put("RefText", param.refText);
            httpParam.put("WorkMode", param.workMode);
            httpParam.put("EvalMode", param.evalMode);
            httpParam.put("ScoreCoeff", param.scoreCoeff);
            httpParam.put("SoeAppId", param.soeAppId);
            httpParam.put("StorageMode", param.storageMode);
            httpParam.put("ServerType", param.serverType);
            httpParam.put("TextMode", param.textMode);

            // The null and the 0 take the places where CloudApiTest passes an external signature
            // and its timestamp, so this request is signed with secretKey.
            HttpRequest request = TencentSigner.buildRequest(httpParam, "soe.tencentcloudapi.com", "soe",
                    "TransmitOralProcessWithInit", null, param.secretId, param.secretKey, param.token, 0, param.timeout,
                    param.retryTimes, "2018-07-24");
            HttpClient.send(request, new HttpCallback() {
                @Override
                public void onResult(int retCode, String errMsg, int retryTimes, String jsonInfo) {
                    answer(data, retCode, errMsg, jsonInfo);
                    answered.countDown();
                }
            });
            answered.await();
        } catch (Exception ex) {
            // A failure while building or sending the request, or an interrupted wait, still gives
            // the listener an answer, with code 2.
            answer(data, 2, ex.getMessage(), null);
        }
    }

    /**
     * A nonzero retCode passes through with an empty request id. A Response holding Error gives
     * code 4 with its message and RequestId. Any missing required field or bad JSON gives code 2
     * with a null ret.
     */
    private void answer(TAIOralEvaluationData data, int retCode, String errMsg, String jsonInfo) {
        TAIOralEvaluationRet ret = null;
        TAIError err;
        if (retCode != 0) {
            err = TAIError.error(retCode, errMsg, "");
        } else {
            try {
                JSONObject rootResp = new JSONObject(jsonInfo).getJSONObject("Response");
                String requestId = rootResp.getString("RequestId");
                if (rootResp.has("Error")) {
                    err = TAIError.error(4, rootResp.getJSONObject("Error").getString("Message"), requestId);
                } else {
                    ret = new TAIOralEvaluationRet();
                    ret.sessionId = rootResp.getString("SessionId");
                    ret.pronAccuracy = rootResp.getDouble("PronAccuracy");
                    ret.pronFluency = rootResp.getDouble("PronFluency");
                    ret.pronCompletion = rootResp.getDouble("PronCompletion");
                    ret.suggestedScore = rootResp.getDouble("SuggestedScore");
                    // optString tolerates a missing AudioUrl; the get calls throw instead, which
                    // turns the answer into code 2.
                    ret.audioUrl = rootResp.optString("AudioUrl");
                    ret.words = new ArrayList<>();
                    JSONArray wordArray = rootResp.getJSONArray("Words");
                    for (int index = 0; index < wordArray.length(); index++) {
                        JSONObject item = wordArray.getJSONObject(index);
                        TAIOralEvaluationWord word = new TAIOralEvaluationWord();
                        word.word = item.getString("Word");
                        word.pronAccuracy = item.getDouble("PronAccuracy");
                        word.pronFluency = item.getDouble("PronFluency");
                        word.matchTag = item.getInt("MatchTag");
                        ret.words.add(word);
                    }
                    err = TAIError.error(0, null, requestId);
                }
            } catch (Exception ex) {
                ret = null;
                err = TAIError.error(2, ex.getMessage(), null);
            }
        }
        listener.onEvaluationData(data, ret, err);
        // Only the fragment submitted at stop has bEnd, so this fires once per recording.
        if (data.bEnd) {
            listener.onFinalEvaluationData(data, ret, err);
        }
    }
}
