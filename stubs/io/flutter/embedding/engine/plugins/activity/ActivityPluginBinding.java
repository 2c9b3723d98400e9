// Stand-in for Flutter's embedding, which can't be had here: only the members this plugin calls.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import io.flutter.plugin.common.PluginRegistry;

/** The host's activity, handed to an {@link ActivityAware} plugin; the host implements it. */
public interface ActivityPluginBinding {
  Activity getActivity();

  /** The host hands each permission result of its activity to the listeners added here. */
  void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener);
}
