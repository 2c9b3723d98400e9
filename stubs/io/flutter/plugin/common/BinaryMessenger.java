// Stand-in for Flutter's embedding, which can't be had here: only what a MethodChannel needs.
// Flutter encodes the calls into bytes for Dart; with no Dart here, the host gets them as they are.
package io.flutter.plugin.common;

/** The host's end of the channels: it takes calls to the plugin and the plugin's calls back. */
public interface BinaryMessenger {
  /** Registers the handler of the calls that the host sends on a channel; null removes it. */
  void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

  /** Hands a call that the plugin makes on a channel to the host. */
  void send(String channel, MethodCall call);
}
