// Stand-in for Flutter's embedding, which can't be had here: only the members this plugin calls.
package io.flutter.embedding.engine.plugins.activity;

/** A plugin that the host tells about its activity. */
public interface ActivityAware {
  void onAttachedToActivity(ActivityPluginBinding binding);

  void onDetachedFromActivityForConfigChanges();

  void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

  void onDetachedFromActivity();
}
