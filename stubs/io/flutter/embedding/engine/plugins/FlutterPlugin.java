// Stand-in for Flutter's embedding, which can't be had here: only the members this plugin calls.
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

/** A plugin that the host attaches to its engine. */
public interface FlutterPlugin {
  void onAttachedToEngine(FlutterPluginBinding binding);

  void onDetachedFromEngine(FlutterPluginBinding binding);

  /** Maps Dart asset names to paths in the app's assets. */
  interface FlutterAssets {
    String getAssetFilePathByName(String assetFileName);
  }

  /** What the host hands a plugin when it attaches it. */
  class FlutterPluginBinding {
    private final Context applicationContext;
    private final BinaryMessenger binaryMessenger;
    // A Flutter app bundles its Dart assets under flutter_assets/ in the APK's assets.
    private final FlutterAssets flutterAssets = name -> "flutter_assets/" + name;

    public FlutterPluginBinding(Context applicationContext, BinaryMessenger binaryMessenger) {
      this.applicationContext = applicationContext;
      this.binaryMessenger = binaryMessenger;
    }

    public Context getApplicationContext() {
      return applicationContext;
    }

    public BinaryMessenger getBinaryMessenger() {
      return binaryMessenger;
    }

    public FlutterAssets getFlutterAssets() {
      return flutterAssets;
    }
  }
}
