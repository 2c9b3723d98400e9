/*
 * Tests drive each plugin job the way Dart would: a fresh ExampleHost.Flutter with printing off is
 * built before every test, calls go through its handler, and results are judged by the events the
 * plugin sends back. Because events come from worker threads, await polls the shared event list
 * for up to 10 s instead of sleeping a fixed time. initEngine clears the event list first, so each
 * check looks only at what followed that call. Scores and levels arrive as JSON text under the
 * argument "result" and are parsed by result.
 */
package com.ralrato.flutter_plugin_ralrato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Each job through the plugin as Flutter attaches it, with the example host in Flutter's place. */
@RunWith(RobolectricTestRunner.class)
public class FlutterPluginRalratoPluginTest {
  /**
   * The order matters, because the request is compared element by element.
   */
  private static final String[] PERMISSIONS = {
      Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
  /** The engine's settings last for the whole run: each test names the engine type it needs. */
  private static final Map<String, Object> CLOUD = map("engineType", "cloud");

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private ExampleHost.Flutter flutter;

  @Before
  public void attach() {
    flutter = new ExampleHost.Flutter(false);
  }

  @Test
  public void initPermissionAsksAndReportsTheUsersAnswer() throws Exception {
    // With needPermission true, InitEngine also raises a permission dialog, with request code 1.
    assertEquals("success", initEngine("appKey", CLOUD, true));
    ShadowActivity.PermissionsRequest byInitEngine = shadowOf(flutter.activity).getLastRequestedPermission();
    assertEquals(1, byInitEngine.requestCode);
    // After the rotation, InitPermission must raise a new request on the new activity, not leave
    // the earlier one in place.
    flutter.rotate();
    assertEquals("success", call("RalraTo.InitPermission"));
    ShadowActivity.PermissionsRequest request = shadowOf(flutter.activity).getLastRequestedPermission();
    assertNotSame(byInitEngine, request);
    assertEquals(1, request.requestCode);
    assertArrayEquals(PERMISSIONS, request.requestedPermissions);

    flutter.answerPermissions(true);
    await("onGrant", 1);
    flutter.answerPermissions(false);
    await("onDenied", 1);
    // Empty arrays sent straight to the first listener, which is the one registered after the
    // rotation, still count as a denial, giving a second onDenied.
    flutter.permissionListeners.get(0).onRequestPermissionsResult(1, new String[0], new int[0]);
    await("onDenied", 2);
  }

  @Test
  public void initEngineCloudComesUpAndNeedsKeys() {
    // The answer to GetEngineStatus is the result's string form, so a Boolean true reads "true".
    initEngine("appKey", CLOUD, false);
    assertEquals(Arrays.asList("onStartInitEngine", "onInitEngineSuccess"), names());
    assertEquals("true", call("RalraTo.GetEngineStatus"));

    // An empty appKey makes a later init fail and the status go back to false, even after an
    // earlier success.
    initEngine("", CLOUD, false);
    assertEquals("onInitEngineFailed", last().method);
    assertEquals("false", call("RalraTo.GetEngineStatus"));
  }

  @Test
  public void initEngineNativeCopiesTheAppsBundledFiles() throws Exception {
    Context context = flutter.activity.getApplicationContext();
    File dir = context.getExternalFilesDir(null);
    initEngine("appKey", map("engineType", "native"), false);
    assertEquals("onInitEngineSuccess", last().method);
    // Each file under flutter_assets/assets is compared byte for byte with its copy. The copy is
    // then deleted, so the next case shows which files get copied again.
    for (String name : new String[] {"native.res", "native_cn.res", "skegn.provision"}) {
      try (InputStream asset = context.getAssets().open("flutter_assets/assets/" + name)) {
        assertArrayEquals(name, asset.readAllBytes(), Files.readAllBytes(new File(dir, name).toPath()));
      }
      new File(dir, name).delete();
    }

    // "multi" with the languages ["cn"] copies only native_cn.res.
    initEngine("appKey", map("engineType", "multi", "languages", Arrays.asList("cn")), false);
    assertEquals("onInitEngineSuccess", last().method);
    assertFalse(new File(dir, "native.res").exists());
    assertTrue(new File(dir, "native_cn.res").exists());

    // This fails even though native_cn.res is still on disk from the case before, so the outcome
    // depends on the language list and not on files already present.
    initEngine("appKey", map("engineType", "native", "languages", Arrays.asList()), false);
    assertEquals("onInitEngineFailed", last().method);

    File own = folder.newFile("own.res");
    // An explicit nativeResourcePath to a readable file is enough, with no languages at all.
    initEngine("appKey", map("engineType", "native", "languages", Arrays.asList(), "nativeResourcePath", own.getPath()), false);
    assertEquals("onInitEngineSuccess", last().method);
  }

  @Test
  public void startThenStopRecordsAndScores() throws Exception {
    initEngine("appKey", CLOUD, false);
    flutter.events.clear();
    // The setting is a JSON string inside the arguments map. The top-level serverTimeout of 30 is
    // the one the score's request carries, not the 5 written in the request itself.
    assertEquals("success", call("RalraTo.Start", "setting", "{\"coreType\": \"sent.eval\", \"duration\": 5000,"
        + " \"durationInterval\": 100, \"isNeedSoundIntensity\": true,"
        + " \"request\": {\"refText\": \"hi\", \"serverTimeout\": 5}, \"serverTimeout\": 30}"));
    await("onTick", 1);
    assertEquals("success", call("RalraTo.Stop"));
    JSONObject score = result(await("onScore", 1));
    List<String> names = names();
    // indexOf gives -1 for a missing event, so a missing onStart, onRecording or onRecordEnd makes
    // this check fail.
    assertTrue(names.toString(), names.indexOf("onStart") < names.indexOf("onRecording")
        && names.lastIndexOf("onTick") < names.indexOf("onRecordEnd") && names.indexOf("onRecordEnd") < names.indexOf("onScore"));
    // The tone gives a positive sound_intensity on the first level event.
    assertTrue(result(await("onRecording", 1)).getInt("sound_intensity") > 0);
    assertEquals(30, score.getJSONObject("request").getInt("serverTimeout"));
    assertEquals("hi", score.getJSONObject("request").getString("refText"));
    String path = call("RalraTo.GetLastRecordPath");
    assertEquals(path, score.getString("audioPath"));
    byte[] wav = Files.readAllBytes(new File(path).toPath());
    // The file starts with RIFF and holds more than the 44-byte header plus 1000 bytes of samples.
    assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
    assertTrue(wav.length > 44 + 1000);

    // Text that is not JSON, and a duration given as 3.0 instead of an integer, both answer with
    // an error. Neither sends an event or changes the last record path. The 200 ms sleep gives any
    // late event time to show up.
    int events = flutter.events.size();
    assertTrue(call("RalraTo.Start", "setting", "not json").startsWith("error "));
    assertTrue(call("RalraTo.Start", "setting", "{\"duration\": 3.0}").startsWith("error "));
    assertEquals(path, call("RalraTo.GetLastRecordPath"));
    Thread.sleep(200);
    assertEquals(events, flutter.events.size());
  }

  @Test
  public void durationCancelAndPauseEndOrHoldTheRecording() throws Exception {
    initEngine("appKey", CLOUD, false);
    // A 300 ms duration ends the recording without a Stop, and the score reports exactly 300.
    call("RalraTo.Start", "setting", "{\"duration\": 300}");
    assertEquals(300, result(await("onScore", 1)).getInt("duration"));

    flutter.events.clear();
    call("RalraTo.Start", "setting", "{}");
    await("onStart", 1);
    // After Cancel, nothing follows onStart within 500 ms: no onRecordEnd and no onScore.
    call("RalraTo.Cancel");
    Thread.sleep(500);
    assertEquals(Arrays.asList("onStart"), names());

    flutter.events.clear();
    call("RalraTo.Start", "setting", "{\"isNeedSoundIntensity\": true}");
    await("onRecording", 1);
    call("RalraTo.PauseRecord");
    await("onPause", 1);
    // The count is taken after onPause and must stay frozen for 300 ms. The first level event
    // after RestartRecord is then number taken + 1.
    int taken = count("onRecording");
    Thread.sleep(300);
    assertEquals(taken, count("onRecording"));
    call("RalraTo.RestartRecord");
    await("onRecording", taken + 1);
    call("RalraTo.Stop");
    await("onScore", 1);
  }

  @Test
  public void existsAudioTransScoresAFile() throws Exception {
    String path = record(300);
    flutter.events.clear();
    // This snapshot separates the threads started by this call from those that already existed.
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    // audioPath names a missing file, yet the score names recordFilePath, so recordFilePath is the
    // file that gets scored.
    assertEquals("success", call("RalraTo.ExistsAudioTrans", "setting", "{\"needSoundIntensity\": true,"
        + " \"audioPath\": \"" + folder.getRoot() + "/missing.wav\", \"recordFilePath\": \"" + path + "\"}"));
    JSONObject score = result(await("onScore", 1));
    assertEquals(path, score.getString("audioPath"));
    assertEquals(300, score.getInt("duration"));
    List<String> names = names();
    assertEquals(names.toString(), "onStart", names.get(0));
    // onRecordEnd must be second to last, right before onScore.
    assertTrue(names.toString(), names.indexOf("onRecording") > 0 && names.indexOf("onRecordEnd") == names.size() - 2);
    // Any new executor thread, named "pool-", must end within a second once the score is in.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (!before.contains(thread) && thread.getName().startsWith("pool-")) {
        thread.join(1000);
        assertFalse("the executor's thread ends", thread.isAlive());
      }
    }

    // With only the missing audioPath given, the job fails to start.
    call("RalraTo.ExistsAudioTrans", "setting", "{\"audioPath\": \"" + folder.getRoot() + "/missing.wav\"}");
    await("onStartRecordFail", 1);
  }

  @Test
  public void playbackPlaysAndStopsPartWay() throws Exception {
    // The 1000 ms file gives playback enough time to be stopped part way through.
    String path = record(1000);
    flutter.events.clear();
    assertEquals("success", call("RalraTo.Playback"));
    await("onPlayTick", 1);
    call("RalraTo.StopPlay");
    await("onPlayEnd", 1);
    // The last tick before StopPlay still had time left, so the playback was cut short rather than
    // finished.
    assertTrue(result(last("onPlayTick")).getLong("millisUntilFinished") > 0);

    flutter.events.clear();
    assertEquals("success", call("RalraTo.PlayWithPath", "path", path));
    await("onPlayEnd", 1);
    assertEquals("onPlayStart", flutter.events.get(0).method);
    // A playback that runs to the end reports 0 ms left on its last tick.
    assertEquals(0, result(last("onPlayTick")).getLong("millisUntilFinished"));

    call("RalraTo.PlayWithPath", "path", folder.getRoot() + "/missing.wav");
    await("onPlayStartFail", 1);
  }

  @Test
  public void disposeSilencesAndDeleteEngineReleases() throws Exception {
    initEngine("appKey", CLOUD, false);
    call("RalraTo.Start", "setting", "{\"isNeedSoundIntensity\": true, \"duration\": 300}");
    await("onRecording", 1);
    // Dispose during a 300 ms recording: after 100 ms to settle, no event arrives in the next 500
    // ms, so the score never comes.
    assertEquals("success", call("RalraTo.Dispose"));
    Thread.sleep(100);
    int events = flutter.events.size();
    Thread.sleep(500);
    assertEquals(events, flutter.events.size());

    // After DeleteEngine the status is false and Start fails to start.
    assertEquals("success", call("RalraTo.DeleteEngine"));
    assertEquals("false", call("RalraTo.GetEngineStatus"));
    call("RalraTo.Start", "setting", "{}");
    await("onStartRecordFail", 1);
  }

  @Test
  public void unknownMethodIsNotImplemented() {
    assertEquals("notImplemented", call("RalraTo.Nothing"));
  }

  /**
   * Unlike Start, the setting here is a map, not a JSON string. Events are cleared first, so
   * last() and names() cover only this init.
   */
  private String initEngine(String appKey, Map<String, Object> setting, boolean needPermission) {
    flutter.events.clear();
    return call("RalraTo.InitEngine", "needPermission", needPermission, "appKey", appKey, "secretKey", "secret",
        "userId", "user", "setting", setting);
  }

  /** Records ms of the tone into a file of its own; its path. */
  private String record(int ms) throws Exception {
    initEngine("appKey", CLOUD, false);
    // recordFilePath is the folder and recordName is the file name in it. Waiting for the score
    // ensures the file is complete.
    call("RalraTo.Start", "setting", "{\"duration\": " + ms + ", \"recordFilePath\": \"" + folder.getRoot() + "\", \"recordName\": \"a.wav\"}");
    await("onScore", 1);
    return new File(folder.getRoot(), "a.wav").getPath();
  }

  private String call(String method, Object... arguments) {
    // No arguments gives null, as a Dart call without arguments does. Otherwise the arguments are
    // read as key and value pairs.
    return flutter.call(method, arguments.length == 0 ? null : map(arguments));
  }

  private static Map<String, Object> map(Object... keysAndValues) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      // An odd number of arguments throws ArrayIndexOutOfBoundsException, and a key that is not a
      // String throws ClassCastException.
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  /** Waits, 10 s at the most, for the n-th event of that name. */
  private MethodCall await(String name, int n) throws InterruptedException {
    // The deadline uses nanoTime, so a change of wall-clock time doesn't shorten or stretch it.
    // The list is polled every 10 ms.
    for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; Thread.sleep(10)) {
      List<MethodCall> found = flutter.events.stream().filter(e -> e.method.equals(name)).collect(Collectors.toList());
      if (found.size() >= n) {
        return found.get(n - 1);
      }
    }
    // fail throws AssertionError, so the return below only satisfies the compiler.
    fail("no " + name + " #" + n + " in " + names());
    return null;
  }

  private int count(String name) {
    return (int) flutter.events.stream().filter(e -> e.method.equals(name)).count();
  }

  private MethodCall last() {
    // An empty event list throws IndexOutOfBoundsException.
    return flutter.events.get(flutter.events.size() - 1);
  }

  private MethodCall last(String name) {
    // reduce keeps the last match. get throws NoSuchElementException when no event of that name
    // arrived.
    return flutter.events.stream().filter(e -> e.method.equals(name)).reduce((a, b) -> b).get();
  }

  private List<String> names() {
    return flutter.events.stream().map(e -> e.method).collect(Collectors.toList());
  }

  private static JSONObject result(MethodCall event) throws Exception {
    return new JSONObject(event.<String>argument("result"));
  }
}
