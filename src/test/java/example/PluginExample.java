/*
 * Wires the plug-in to a FlutterHost that also prints every event, and plays the WAV's samples as
 * microphone input in real time. It runs one recording: record, then stop once the source has
 * handed out all its audio, then a wait for onStop and for the final onEvaluationData. The MP3
 * named by that last event is copied out of Robolectric's external files folder. recordArguments
 * builds the full argument map that both this example and FlutterSoePluginTest start from.
 */
package example;

import android.app.Activity;
import android.os.Environment;

import flutter.soe.FlutterSoePlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The plug-in's example, doing Flutter's part: records a 16 kHz mono WAV file (-Dwav) through the
 * plug-in's "record", sends "stop" at its end and then an unknown method. Every record argument can
 * be given as a -D property.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AudioInputStream gives the frame data without the WAV header. Nothing is resampled, so
        // the file must already be 16 kHz mono 16-bit little-endian PCM for PacedAudioSource's
        // timing to hold.
        PacedAudioSource speech = new PacedAudioSource(AudioSystem.getAudioInputStream(new File(System.getProperty("wav"))).readAllBytes());
        ShadowAudioRecord.setSource(speech);
        FlutterHost host = new FlutterHost() {
            @Override
            public void send(String channel, MethodCall event) {
                super.send(channel, event);
                // Printing after super.send keeps the event recorded even if printing fails.
                System.out.println(event.method + " " + event.arguments);
            }
        };
        FlutterSoePlugin plugin = new FlutterSoePlugin();
        plugin.onAttachedToEngine(new FlutterPluginBinding(host));
        plugin.onAttachedToActivity(() -> activity);

        Map<String, Object> args = recordArguments();
        args.put("id", "record-1");
        host.call("record", args);
        // stop is sent only after the source has handed out the whole file, so the recording
        // covers all of it.
        host.idleUntil(speech::finished);
        host.call("stop", Map.of("id", "stop-1"));
        host.await("onStop", null, null);
        // The last evaluation event is the one whose end is "1", and its fileName names the saved
        // MP3.
        MethodCall last = host.await("onEvaluationData", "end", "1");
        // pause has no case in the plug-in, so this prints notImplemented.
        System.out.println("pause: " + host.call("pause", Map.of("id", "pause-1")));

        Thread.sleep(500);
        File mp3 = new File(activity.getExternalFilesDir(null), (String) last.argument("fileName"));
        System.out.println("saved " + mp3 + ", " + mp3.length() + " bytes");
        // Robolectric deletes its files at exit: a copy stays for checking
        Files.copy(mp3.toPath(), Paths.get("target", mp3.getName()), StandardCopyOption.REPLACE_EXISTING);
        System.out.println("copied to target/" + mp3.getName());
    }

    /**
     * Every argument that the plug-in's record reads: a -D property of the same name, or a plain
     * default that the cloud stand-in accepts when started as the README says.
     */
    public static Map<String, Object> recordArguments() {
        // LinkedHashMap keeps insertion order, so the arguments reach the plug-in in this order.
        Map<String, Object> defaults = new LinkedHashMap<>();
        defaults.put("appId", "example");
        defaults.put("soeAppId", "example");
        defaults.put("secretId", "AKIDexample");
        defaults.put("secretKey", "secret-example");
        defaults.put("refText", "how are you today");
        for (String name : new String[] {"workMode", "evalMode", "storageMode", "serverType", "textMode", "retryTimes"}) {
            defaults.put(name, 0);
        }
        defaults.put("scoreCoeff", 1.0);
        defaults.put("timeout", 30);
        defaults.put("fragSize", 32000);
        defaults.put("fragEnable", true);
        defaults.put("vadEnable", true);
        defaults.put("vadInterval", 2000);
        Map<String, Object> args = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            String value = System.getProperty(entry.getKey());
            Object fallback = entry.getValue();
            // Each default's type decides how a -D string is parsed: -DretryTimes=2 becomes
            // Integer 2, -DscoreCoeff=0.5 Double 0.5, -DvadEnable=false Boolean false, and strings
            // stay as given. An unparsable number throws NumberFormatException, while
            // Boolean.valueOf gives false for anything but "true".
            args.put(entry.getKey(), value == null ? fallback : fallback instanceof Integer ? Integer.valueOf(value)
                    : fallback instanceof Double ? Double.valueOf(value) : fallback instanceof Boolean ? Boolean.valueOf(value) : value);
        }
        // token has no default and is left out unless -Dtoken is set.
        if (System.getProperty("token") != null) {
            args.put("token", System.getProperty("token"));
        }
        return args;
    }
}
