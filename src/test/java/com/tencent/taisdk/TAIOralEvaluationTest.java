/*
 * Robolectric tests of TAIOralEvaluation, using a server from CloudStub.start and a
 * ShadowAudioRecord fed by a PacedAudioSource. The listener stores every answer and volume, and
 * counts down latches for end of speech and for the final answer, which the tests await before
 * asserting. They cover parameter validation, MP3 fragments in work mode 0 with VAD, and a service
 * error in work mode 1.
 */
package com.tencent.taisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cloud.CloudStub;

import com.sun.net.httpserver.HttpsServer;

import example.PacedAudioSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class TAIOralEvaluationTest {
    private HttpsServer standIn;
    // Filled on the SDK's threads and read after the final answer or the stop, which join them.
    private final List<Object[]> answers = new ArrayList<>();
    private final List<Integer> volumes = new ArrayList<>();
    /**
     * Each latch counts one event, so awaiting it waits for the first onEndOfSpeech or
     * onFinalEvaluationData.
     */
    private final CountDownLatch endOfSpeech = new CountDownLatch(1);
    private final CountDownLatch finalAnswer = new CountDownLatch(1);
    /**
     * JUnit builds a new test instance for each method, so every test gets a fresh evaluation and
     * fresh lists.
     */
    private final TAIOralEvaluation evaluation = new TAIOralEvaluation();

    @Before
    public void setUp() throws Exception {
        standIn = CloudStub.start("AKIDtest", "secret-test");
        // one second of tone, then silence
        ShadowAudioRecord.setSource(new PacedAudioSource(PacedAudioSource.tone(1000)));
        evaluation.setListener(new TAIOralEvaluationListener() {
            @Override
            public void onEvaluationData(TAIOralEvaluationData data, TAIOralEvaluationRet ret, TAIError err) {
                // The last fragment also comes through here, so answers holds every fragment.
                answers.add(new Object[] {data, ret, err});
            }

            @Override
            public void onFinalEvaluationData(TAIOralEvaluationData data, TAIOralEvaluationRet ret, TAIError err) {
                finalAnswer.countDown();
            }

            @Override
            public void onVolumeChanged(int volume) {
                volumes.add(volume);
            }

            @Override
            public void onEndOfSpeech() {
                endOfSpeech.countDown();
            }
        });
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        standIn.stop(0);
    }

    private static TAIOralEvaluationParam param(String secretKey) {
        TAIOralEvaluationParam param = new TAIOralEvaluationParam();
        param.context = RuntimeEnvironment.getApplication();
        param.appId = "app";
        param.soeAppId = "soe";
        param.secretId = "AKIDtest";
        param.secretKey = secretKey;
        // nanoTime gives each call its own session id.
        param.sessionId = "session-" + System.nanoTime();
        param.refText = "how are you";
        return param;
    }

    /**
     * Start and stop call back before returning, so the 10 s limit only guards against a hang.
     */
    private static TAIError call(java.util.function.Consumer<TAIOralEvaluationCallback> method) throws Exception {
        CompletableFuture<TAIError> result = new CompletableFuture<>();
        method.accept(result::complete);
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void badParamGivesCode1AndNoRecording() throws Exception {
        // Every earlier field is set, so secretKey is the first check to fail, and no recorder is
        // opened.
        TAIError err = call(callback -> evaluation.startRecordAndEvaluation(param(null), callback));
        assertEquals(1, err.code);
        assertEquals("secretKey invalid", err.desc);
        assertFalse(evaluation.isRecording());
    }

    @Test
    public void mp3FragmentsAreScoredInOrderUntilTheLastAfterEndOfSpeech() throws Exception {
        TAIRecorderParam recorder = new TAIRecorderParam();
        recorder.fragEnable = true;
        // 16000 bytes is half a second of 16 kHz 16-bit PCM, so the one-second tone alone fills
        // two fragments.
        recorder.fragSize = 16000;
        recorder.vadEnable = true;
        // 300 ms of quiet after the tone fires onEndOfSpeech, which is awaited before stopping.
        recorder.vadInterval = 300;
        evaluation.setRecorderParam(recorder);
        assertEquals(0, call(callback -> evaluation.startRecordAndEvaluation(param("secret-test"), callback)).code);
        assertTrue(evaluation.isRecording());
        assertTrue(endOfSpeech.await(10, TimeUnit.SECONDS));
        assertEquals(0, call(evaluation::stopRecordAndEvaluation).code);
        assertFalse(evaluation.isRecording());
        // The stop callback comes before the answers, so the final answer is awaited on its own.
        assertTrue(finalAnswer.await(20, TimeUnit.SECONDS));

        // At least two fragments cut while recording, plus the last one from stop.
        assertTrue(answers.size() >= 3);
        // The first read falls within the tone; a volume above 60 means an rms over about 1000.
        assertTrue(volumes.get(0) > 60);
        for (int i = 0; i < answers.size(); i++) {
            TAIOralEvaluationData data = (TAIOralEvaluationData) answers.get(i)[0];
            TAIOralEvaluationRet ret = (TAIOralEvaluationRet) answers.get(i)[1];
            assertEquals(((TAIError) answers.get(i)[2]).desc, 0, ((TAIError) answers.get(i)[2]).code);
            // SeqIds run 1, 2, 3 in listener order and only the last answer has bEnd, showing that
            // sends are serialized.
            assertEquals(i + 1, data.seqId);
            assertEquals(i == answers.size() - 1, data.bEnd);
            // MPEG-2 Layer III frame sync
            assertEquals(0xff, data.audio[0] & 0xff);
            assertEquals(0xf2, data.audio[1] & 0xfe);
            // Every answer, the last one included, carries the words of refText, with are as the
            // second word.
            assertEquals("are", ret.words.get(1).word);
        }
        TAIOralEvaluationRet last = (TAIOralEvaluationRet) answers.get(answers.size() - 1)[1];
        assertEquals(1.0, last.pronCompletion, 0);
    }

    @Test
    public void serviceErrorReachesTheListenerAsCode4() throws Exception {
        TAIOralEvaluationParam param = param("wrong");
        // Work mode 1 cuts nothing while recording, so the whole recording goes as one fragment at
        // stop, hence a single answer.
        param.workMode = 1;
        assertEquals(0, call(callback -> evaluation.startRecordAndEvaluation(param, callback)).code);
        Thread.sleep(300);
        call(evaluation::stopRecordAndEvaluation);
        assertTrue(finalAnswer.await(20, TimeUnit.SECONDS));
        assertEquals(1, answers.size());
        TAIError err = (TAIError) answers.get(0)[2];
        // The rejection becomes code 4 with a 36-character request id, and ret is null.
        assertEquals(4, err.code);
        assertEquals(36, err.requestId.length());
        assertNull(answers.get(0)[1]);
    }
}
