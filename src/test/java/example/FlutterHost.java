/*
 * Stands in for the Flutter engine in JVM tests. The plug-in registers its handler through
 * setMessageHandler, the test drives it with call, and whatever the plug-in sends back is appended
 * to events. idleUntil and await repeatedly run Robolectric's main looper so that posted work
 * executes, then test a condition against the events gathered so far. Events can be added from
 * other threads while await iterates. The copy-on-write list iterates over a snapshot and never
 * throws ConcurrentModificationException.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays Flutter's part for the plug-in on Robolectric's main looper: keeps the channels' handlers,
 * delivers method calls and collects the events sent back.
 */
public class FlutterHost implements BinaryMessenger {
    /**
     * Keyed by channel name. A later registration on the same channel replaces the earlier one.
     */
    public final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    public final List<MethodCall> events = new CopyOnWriteArrayList<>();

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall event) {
        events.add(event);
    }

    /**
     * Calls a method on the flutter_soe channel; gives its reply, "success" or "notImplemented", or
     * null for none.
     */
    public String call(String method, Map<String, Object> arguments) {
        String[] reply = {null};
        // Throws NullPointerException if nothing is registered on flutter_soe yet. reply holds
        // only an answer given before onMethodCall returns. One given later, from another thread,
        // leaves null.
        handlers.get("flutter_soe").onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = "success";
            }

            @Override
            public void notImplemented() {
                reply[0] = "notImplemented";
            }
        });
        return reply[0];
    }

    /**
     * Runs the main looper until done, for at most 30 s.
     */
    public void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 1500 rounds of idling plus a 20 ms sleep make the 30 s limit. The sleep gives other
        // threads time to add events between rounds.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (!done.getAsBoolean()) {
            // The event count in the message shows how far the run got before it stalled.
            throw new AssertionError("timed out; events: " + events.size());
        }
    }

    /**
     * Waits for an event of that method whose argument key is value (any, for a null key).
     */
    public MethodCall await(String method, String key, String value) throws InterruptedException {
        MethodCall[] found = new MethodCall[1];
        idleUntil(() -> {
            for (MethodCall event : events) {
                // value.equals is called on the event's argument, so an argument of another type,
                // such as an Integer, never matches a String value. With a non-null key, value
                // must not be null. The first match in arrival order wins, including events that
                // came before await was called.
                if (event.method.equals(method) && (key == null || value.equals(event.argument(key)))) {
                    found[0] = event;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
