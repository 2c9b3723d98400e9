// Stand-in for Flutter's embedding, which can't be had here: only the members this plugin calls.
package io.flutter.plugin.common;

/** A named channel of method calls between the host and the plugin. */
public class MethodChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    // The handler goes to the host as it is, so an exception it throws reaches the host, unlike
    // Flutter, which catches it and answers the call with an error.
    messenger.setMessageHandler(name, handler);
  }

  /** Sends a call to the host. The host here answers nothing, so callback is never called. */
  public void invokeMethod(String method, Object arguments, Result callback) {
    messenger.send(name, new MethodCall(method, arguments));
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  /** The answer to one call. */
  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }
}
