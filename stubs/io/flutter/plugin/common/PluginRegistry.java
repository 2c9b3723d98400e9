// Stand-in for Flutter's embedding, which can't be had here: only the members this plugin calls.
package io.flutter.plugin.common;

public interface PluginRegistry {
  /** Takes the results of the activity's permission requests; true when it handled them. */
  interface RequestPermissionsResultListener {
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
  }
}
