// Stand-in for Flutter's embedding, which can't be had here: only the members this plugin calls.
package io.flutter.plugin.common;

import java.util.Map;

/** A call on a channel: a method name and its arguments as the codec hands them over. */
public final class MethodCall {
  public final String method;
  public final Object arguments;

  public MethodCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  /** The argument under key when the arguments are a map, else null. */
  @SuppressWarnings("unchecked")
  public <T> T argument(String key) {
    // Arguments that are neither a map nor null give null in this stub, unlike Flutter, which
    // reads a JSONObject too and throws ClassCastException otherwise.
    return arguments instanceof Map ? (T) ((Map<?, ?>) arguments).get(key) : null;
  }
}
