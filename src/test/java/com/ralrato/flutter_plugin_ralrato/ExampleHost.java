/*
 * A Robolectric test reads a script of calls, converts each call's JSON arguments to the types
 * Flutter's codec delivers, and sends them to the plugin through a handmade host. It prints each
 * answer and each event as the plugin produces them. The nested Flutter class is that host. It
 * owns the activity, holds the channel handler that the plugin registers while attaching, collects
 * the events the plugin sends back, and forwards permission results to the registered listeners.
 * The plugin test reuses the same host with printing switched off.
 */
package com.ralrato.flutter_plugin_ralrato;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The start: with no Flutter engine and no Dart here, this host plays their part under
 * Robolectric. It attaches the real plugin as Flutter does, sends the calls of a calls file on the
 * channel and prints each answer (->) and each event that the plugin sends back (<-).
 * Run: mvn -B -q test -Dtest=ExampleHost -Dcalls=example/calls.txt
 * A calls file holds, a line each: "RalraTo.Method {json arguments}", "wait MS" to let events
 * arrive, "grant" or "deny" to answer the last permission dialog, and "#" comments.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
  @Test
  public void run() throws Exception {
    // Printing is on, so events show up between the answers in the order they arrive.
    Flutter flutter = new Flutter(true);
    // The path comes from the system property "calls" and defaults to example/calls.txt relative
    // to the working directory. The whole file is read before the first call is sent.
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
      // The line is split into at most two words, so JSON with spaces stays whole: "RalraTo.Start
      // {"setting": "{}"}" gives the method and the JSON text. A blank line gives a single empty
      // word.
      String[] words = line.trim().split("\\s+", 2);
      if (words[0].isEmpty() || words[0].startsWith("#")) {
        continue;
      }
      System.out.println(line.trim());
      if (words[0].equals("wait")) {
        // A "wait" line must carry a number. Sleeping blocks only this thread, so the plugin's
        // worker threads keep sending events, and those are printed meanwhile.
        Thread.sleep(Long.parseLong(words[1]));
      } else if (words[0].equals("grant") || words[0].equals("deny")) {
        flutter.answerPermissions(words[0].equals("grant"));
      } else {
        // Only the first JSON value on the line is parsed. A line with no JSON sends null
        // arguments. The answer is printed once onMethodCall returns.
        System.out.println("-> " + flutter.call(words[0], words.length > 1 ? fromJson(new JSONTokener(words[1]).nextValue()) : null));
      }
    }
  }

  /** A JSON value as Flutter's codec hands it over: Map, List, String, Integer, Double, Boolean. */
  static Object fromJson(Object json) throws Exception {
    // Objects and arrays are converted recursively. Keys go into a HashMap, so their order is not
    // kept: {"a":[1,null]} becomes {a=[1, null]}.
    if (json instanceof JSONObject) {
      Map<String, Object> map = new HashMap<>();
      for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, fromJson(((JSONObject) json).get(key)));
      }
      return map;
    }
    if (json instanceof JSONArray) {
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < ((JSONArray) json).length(); i++) {
        list.add(fromJson(((JSONArray) json).get(i)));
      }
      return list;
    }
    // JSONObject.NULL becomes Java null, as the codec hands over a null. Strings, numbers and
    // booleans pass through as parsed.
    return json == JSONObject.NULL ? null : json;
  }

  /**
   * Flutter's part: an activity, the messenger of the plugin's channel and the activity binding,
   * with the real plugin attached. The microphone gives a steady tone.
   */
  static class Flutter implements BinaryMessenger, ActivityPluginBinding {
    /**
     * setup() drives the activity to resumed. The field is replaced by rotate, and getActivity
     * always returns the current one.
     */
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /** The events that the plugin sent back, in order. */
    final List<MethodCall> events = new CopyOnWriteArrayList<>();
    /**
     * These are the listeners the plugin registered through this binding. rotate clears them, so
     * only those of the current attachment receive results.
     */
    final List<RequestPermissionsResultListener> permissionListeners = new CopyOnWriteArrayList<>();
    private final boolean print;
    private final FlutterPluginRalratoPlugin plugin = new FlutterPluginRalratoPlugin();
    /**
     * This stays null until the plugin calls setMessageHandler while attaching to the engine,
     * which the constructor does, so call() always has a handler.
     */
    private MethodChannel.MethodCallHandler handler;

    Flutter(boolean print) {
      this.print = print;
      // A 440 Hz sine at amplitude 8000 out of 32767, with a phase step that assumes 16000 samples
      // a second. Because t counts samples across reads, the wave continues smoothly from one
      // chunk to the next.
      ShadowAudioRecord.AudioRecordSource tone = new ShadowAudioRecord.AudioRecordSource() {
        private long t;

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
          for (int i = 0; i < size; i++, t++) {
            data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t / 16000));
          }
          // The full requested count is always returned at once, so a read never comes back short
          // or empty.
          return size;
        }
      };
      // The source is installed before the plugin attaches, so every AudioRecord it creates reads
      // this same tone object, and the phase carries on across recordings.
      ShadowAudioRecord.setSourceProvider(audioRecord -> tone);
      // Attaching to the engine comes first, and to the activity second, as Flutter does it.
      plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), this));
      plugin.onAttachedToActivity(this);
    }

    /** A configuration change, such as a rotation: a new activity, with a binding of its own. */
    void rotate() {
      // The order is detach, new activity, clear listeners, reattach. The plugin sees the new
      // activity and can register a fresh listener, while the old activity's listener no longer
      // gets results.
      plugin.onDetachedFromActivityForConfigChanges();
      activity = Robolectric.buildActivity(Activity.class).setup().get();
      permissionListeners.clear();
      plugin.onReattachedToActivityForConfigChanges(this);
    }

    /** Sends a call on the channel as Dart does; the answer as the host prints it. */
    String call(String method, Object arguments) {
      // Only answers given before onMethodCall returns are captured. An answer sent later from
      // another thread would leave the returned string empty.
      StringBuilder answer = new StringBuilder();
      handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
        @Override
        public void success(Object result) {
          answer.append(result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
          answer.append("error ").append(errorCode).append(' ').append(errorMessage);
        }

        @Override
        public void notImplemented() {
          answer.append("notImplemented");
        }
      });
      return answer.toString();
    }

    /** The user's answer to the last permission dialog, handed on as Flutter's activity does. */
    void answerPermissions(boolean grant) {
      // This looks only at the current activity, so a request made on an activity that rotate
      // replaced is not found.
      ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
      if (request == null) {
        System.out.println("no permission dialog was shown");
        return;
      }
      // The result array has one entry per requested permission, all set to the same answer.
      int[] results = new int[request.requestedPermissions.length];
      Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
      if (grant) {
        // Granting also marks the permissions as granted on the shadow application, so later
        // permission checks see them. A denial leaves the permission state as it was.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
      }
      // Every registered listener gets the same request code and arrays, and their return values
      // are ignored.
      for (RequestPermissionsResultListener listener : permissionListeners) {
        listener.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
      }
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
      // The channel name is ignored and only one handler is kept, so a later registration replaces
      // the earlier one.
      this.handler = handler;
    }

    @Override
    public void send(String channel, MethodCall call) {
      // Events are recorded even when printing is off, which lets the tests wait on them.
      events.add(call);
      if (print) {
        System.out.println("<- " + call.method + (call.arguments == null ? "" : " " + call.arguments));
      }
    }

    @Override
    public Activity getActivity() {
      return activity;
    }

    @Override
    public void addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
      permissionListeners.add(listener);
    }
  }
}
