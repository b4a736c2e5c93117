package flutter.soe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import cloud.CloudStub;

import com.sun.net.httpserver.HttpsServer;

import example.FlutterHost;
import example.PacedAudioSource;
import example.PluginExample;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlutterSoePluginTest {
    /**
     * The err string that onResult and onStop must carry when the call went through.
     */
    private static final String SUCCESS = "{\"code\":0}";
    private HttpsServer standIn;
    private final FlutterHost host = new FlutterHost();
    private final FlutterSoePlugin plugin = new FlutterSoePlugin();
    private final FlutterPluginBinding engine = new FlutterPluginBinding(host);
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        standIn = CloudStub.start("AKIDexample", "secret-example");
        ShadowAudioRecord.setSource(new PacedAudioSource(PacedAudioSource.tone(2000)));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.onAttachedToEngine(engine);
        plugin.onAttachedToActivity(() -> activity);
    }

    @After
    public void tearDown() {
        // The audio source is static Robolectric state. Clearing it keeps one test's source out of
        // the next.
        ShadowAudioRecord.clearSource();
        standIn.stop(0);
    }

    /**
     * recordArguments reads -D properties, so a property set for the example also changes these
     * tests. Only id, fragSize and vadEnable are fixed here.
     */
    private static Map<String, Object> record(String id) {
        Map<String, Object> args = PluginExample.recordArguments();
        args.put("id", id);
        args.put("fragSize", 16000);
        args.put("vadEnable", false);
        return args;
    }

    @Test
    public void recordReportsStartVolumeAndScoresAndAppendsTheMp3() throws Exception {
        assertEquals("success", host.call("record", record("r1")));
        // await compares String values, so the plug-in's seqId and end arguments must be strings
        // for these waits to match.
        MethodCall first = host.await("onEvaluationData", "seqId", "1");
        assertEquals("success", host.call("stop", Map.of("id", "s1")));
        MethodCall last = host.await("onEvaluationData", "end", "1");

        assertEquals(SUCCESS, host.await("onResult", "id", "r1").argument("err"));
        assertEquals("r1", host.await("onProgress", "id", "r1").argument("id"));
        assertEquals(SUCCESS, host.await("onStop", "id", "s1").argument("err"));
        assertEquals("0", first.argument("end"));
        assertEquals(0, new JSONObject((String) first.argument("err")).getInt("code"));
        JSONObject ret = new JSONObject((String) first.argument("ret"));
        assertEquals("how", ret.getJSONArray("words").getJSONObject(0).getString("word"));
        assertTrue(ret.getDouble("suggestedScore") > 0);
        assertEquals("r1", last.argument("id"));

        String fileName = first.argument("fileName");
        assertTrue(fileName, fileName.matches("SOE_Sdk_\\d+\\.mp3"));
        File file = new File(activity.getExternalFilesDir(null), fileName);
        // The file's content appears only after saving runs, so the test waits until the file has
        // content before reading it.
        host.idleUntil(() -> file.length() > 0);
        assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0xf3}, Arrays.copyOf(Files.readAllBytes(file.toPath()), 2));
    }

    @Test
    public void stopAndRecordWhileRecordingBothGiveOnStop() throws Exception {
        Map<String, Object> args = record("r1");
        args.put("fragEnable", false);
        host.call("record", args);
        host.await("onResult", "id", "r1");
        host.call("record", record("r2"));
        // A record that arrives during r1's recording is answered with onStop under its own id, as
        // a stop would be, and r1 still ends with its evaluation data.
        assertEquals(SUCCESS, host.await("onStop", "id", "r2").argument("err"));
        host.await("onEvaluationData", "id", "r1");

        // args is reused: the same settings with fragEnable false, and only the id changes.
        args.put("id", "r3");
        host.call("record", args);
        host.await("onResult", "id", "r3");
        host.call("stop", Map.of("id", "s3"));
        assertEquals(SUCCESS, host.await("onStop", "id", "s3").argument("err"));
        host.await("onEvaluationData", "id", "r3");
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        assertEquals("notImplemented", host.call("pause", Map.of("id", "p1")));
    }

    @Test
    public void recordAfterTheActivityIsDetachedDoesNotCrash() {
        // With no activity attached, record must still answer success rather than throw.
        plugin.onDetachedFromActivity();
        assertEquals("success", host.call("record", record("r1")));
    }

    @Test
    public void quickFragmentsAreAppendedInOrder() throws Exception {
        byte[] all = new byte[2000];
        for (int i = 0; i < 200; i++) {
            // Fragment i is ten bytes of value i. The values 0 to 199 stay distinct as bytes, so
            // any loss or reordering shows in the final comparison.
            Arrays.fill(all, i * 10, i * 10 + 10, (byte) i);
            plugin.saveAudioAsync(Arrays.copyOfRange(all, i * 10, i * 10 + 10), "", "quick.mp3", true, false);
        }
        File file = new File(activity.getExternalFilesDir(null), "quick.mp3");
        // The length check waits for all 2000 bytes to arrive. A wrong order would pass it but
        // fail the next line.
        host.idleUntil(() -> file.length() == all.length);
        assertArrayEquals(all, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void detachingFromTheEngineClearsTheHandler() {
        assertNotNull(host.handlers.get("flutter_soe"));
        plugin.onDetachedFromActivity();
        // The activity is detached before the engine, the same order the test's other detach
        // follows.
        plugin.onDetachedFromEngine(engine);
        assertNull(host.handlers.get("flutter_soe"));
    }

    @Test
    public void missingNumericArgumentStillStartsTheRecording() throws Exception {
        Map<String, Object> args = record("r1");
        // With workMode gone, the recording must still start and end with code 0.
        args.remove("workMode");
        host.call("record", args);
        assertEquals(SUCCESS, host.await("onResult", "id", "r1").argument("err"));
        host.call("stop", Map.of("id", "s1"));
        MethodCall data = host.await("onEvaluationData", "id", "r1");
        assertEquals(0, new JSONObject((String) data.argument("err")).getInt("code"));
    }
}
