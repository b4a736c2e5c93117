// Stand-in for Flutter's embedding, which no package registry serves. The host implements it: it
// keeps each channel's handler to deliver calls to, and receives the plug-in's events through send.
// Calls and events go as MethodCall objects, not encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall event);
}
