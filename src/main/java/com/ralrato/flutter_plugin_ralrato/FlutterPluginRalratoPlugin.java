/*
 * Connects a Flutter MethodChannel to the SkEgnManager instance. onMethodCall routes each
 * "RalraTo."-prefixed call to a private handler. That handler reads the call arguments, fills
 * EngineSetting or a fresh RecordSetting, calls the manager and replies "success" without waiting.
 * Later outcomes travel back to Dart as channel.invokeMethod calls from listener objects: init
 * progress, recording ticks, scores, playback progress and permission answers. The context and
 * flutterPluginBinding fields are filled in onAttachedToEngine and the activity field in the
 * activity attach callbacks, so init and permission calls need both attachments first. Bundled
 * resource and provision files are copied out of Flutter assets into real files so their absolute
 * paths can be handed to the engine.
 */
package com.ralrato.flutter_plugin_ralrato;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralrato.SkEgnManager;
import com.ralrato.listener.OnInitEngineListener;
import com.ralrato.listener.OnPlayerListener;
import com.ralrato.listener.OnRecorderListener;
import com.ralrato.setting.EngineSetting;
import com.ralrato.setting.RecordSetting;
import com.ralrato.util.AiUtil;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves four roles: it is the plugin, the channel handler, the activity-aware object
 * and the permission result listener, so state set in one role is read in the others.
 */
public class FlutterPluginRalratoPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware, RequestPermissionsResultListener {
  private static final String TAG = "flutter_plugin_ralrato";
  /**
   * Created in onAttachedToEngine and used by every listener callback below, so it must exist
   * before the manager fires any event.
   */
  private MethodChannel channel;
  /**
   * Taken from the activity binding on attach and on reattach after a config change; the detach
   * callbacks leave it as it was. Both permission checks pass it to ContextCompat and
   * ActivityCompat, so they need an attached activity.
   */
  private Activity activity;
  /**
   * Application context from the engine binding; every handler passes it to
   * SkEgnManager.getInstance, and the asset copy helpers use it to open and write files.
   */
  private Context context;
  /**
   * Kept so the asset helpers can turn Flutter asset keys into paths that the Android asset
   * manager can open.
   */
  private FlutterPlugin.FlutterPluginBinding flutterPluginBinding;

  /**
   * Resolves the Flutter asset key "assets/skegn.provision" to an asset manager path and opens it.
   * It writes the bytes to a file named skegn.provision in the directory that
   * AiUtil.externalFilesDir returns, then gives back that file's absolute path. Any exception is
   * logged and yields null, which ralratoInitEngine treats as "no default provision".
   */
  private String getDefaultProvisionPath() {
    try {
      String asset = flutterPluginBinding.getFlutterAssets().getAssetFilePathByName("assets/skegn.provision");
      InputStream is = context.getAssets().open(asset);
      File out = new File(AiUtil.externalFilesDir(context), "skegn.provision");
      AiUtil.writeToFile(out, is);
      is.close();
      return out.getAbsolutePath();
    } catch (Exception e) {
      Log.e("flutter_ralrato_plugin", "exception", e);
    }
    return null;
  }

  /**
   * Looks for res first under the app's own "assets" folder, then under
   * "packages/flutter_plugin_ralrato/assets", the key Flutter gives assets bundled inside a plugin
   * package. Returns the absolute path of the copied file, or null when both copies return null or
   * anything throws.
   */
  private String getResPath(String res) {
    String dir;
    try {
      dir = flutterPluginBinding.getFlutterAssets().getAssetFilePathByName("assets");
      File f = FileUtil.copyRes(context, dir, res);
      // Only a null from the first copy leads to the second try, so a file found in the app's
      // folder wins over the plugin's copy with the same name.
      if (f == null) {
        dir = flutterPluginBinding.getFlutterAssets().getAssetFilePathByName("packages/flutter_plugin_ralrato/assets");
        f = FileUtil.copyRes(context, dir, res);
      }
      if (f != null) {
        return f.getAbsolutePath();
      }
    } catch (Exception e) {
      Log.e("flutter_ralrato_plugin", "exception", e);
    }
    return null;
  }

  /**
   * Shared by first attach and by reattach after a config change. Each call registers this object
   * as a permission listener on the new binding and switches to that binding's activity.
   */
  private void initActivityBinding(ActivityPluginBinding activityPluginBinding) {
    activityPluginBinding.addRequestPermissionsResultListener(this);
    activity = activityPluginBinding.getActivity();
  }

  /**
   * Checks the same three permissions as checkPermission. When any one is missing it asks for all
   * three together. The reply is "success" either way; the user's answer comes later as an
   * "onGrant" or "onDenied" channel call. When all three are already granted, no request is made
   * and no "onGrant" event is sent.
   */
  private void initPermission(MethodCall call, @NonNull Result result) {
    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
      // Request code 1 is the only code that onRequestPermissionsResult acts on, so both request
      // sites must keep this value.
      ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, 1);
    }
    result.success("success");
  }

  private void ralratoCancel(MethodCall call, @NonNull Result result) {
    //调用提前中止引擎
    SkEgnManager.getInstance(this.context).cancel();
    // Replies as soon as the manager call returns; nothing about what the cancel did is reported
    // back.
    result.success("success");
  }

  private void ralratoDeleteEngine(MethodCall call, @NonNull Result result) {
    //手动释放SDK
    SkEgnManager.getInstance(this.context).recycle();
    // After this call, ralratoGetEngineStatus reads whatever value the manager's static engine
    // field then holds.
    result.success("success");
  }

  /**
   * Clears the activity and init listeners and stops playback, but does not call recycle;
   * RalraTo.DeleteEngine is the call that does that.
   */
  private void ralratoDispose(MethodCall call, @NonNull Result result) {
    SkEgnManager.getInstance(this.context).clearActivityListener();
    SkEgnManager.getInstance(this.context).clearInitListener();
    SkEgnManager.getInstance(this.context).stopPlay();

    result.success("success");
  }

  /**
   * Builds a RecordSetting from the JSON string argument "setting", then runs the manager's
   * existsAudioTrans on a background thread. It differs from ralratoStart in three ways: it
   * accepts an extra "audioPath" key, it reads sound intensity from "needSoundIntensity" rather
   * than "isNeedSoundIntensity", and it does not block the calling thread.
   */
  private void ralratoExistsAudioTrans(MethodCall call, @NonNull Result result) {
    //参数设置
    RecordSetting recordSetting = new RecordSetting();
    boolean isSetParams = true;
    // Expected to hold a JSON object string; a null or malformed value makes the JSONObject
    // constructor throw, and the catch below turns that into a channel error.
    String setting = call.argument("setting");
    try {
      JSONObject jsonObject = new JSONObject(setting);
      if (jsonObject.has("coreType")) {
        recordSetting.setCoreType((String) jsonObject.get("coreType"));
      }
      // Sets the record file path and blanks the record name. The "recordName" and
      // "recordFilePath" keys are read later and overwrite both, so
      // {"audioPath":"/a.wav","recordName":"x"} ends with path "/a.wav" and name "x".
      if (jsonObject.has("audioPath")) {
        recordSetting.setRecordFilePath((String) jsonObject.get("audioPath"));
        recordSetting.setRecordName("");
      }
      if (jsonObject.has("coreProvideType")) {
        recordSetting.setCoreProvideType((String) jsonObject.get("coreProvideType"));
      }
      if (jsonObject.has("seek")) {
        // Each cast needs the JSON value to have parsed to that exact type. An integer literal
        // that fits in an int parses as Integer. A literal such as 1.5 parses as Double and
        // 5000000000 as Long, and either one throws ClassCastException into the catch below.
        recordSetting.setSeek((Integer) jsonObject.get("seek"));
      }
      if (jsonObject.has("ref_length")) {
        recordSetting.setRef_length((Integer) jsonObject.get("ref_length"));
      }
      if (jsonObject.has("autoRetry")) {
        recordSetting.setAutoRetry((Boolean) jsonObject.get("autoRetry"));
      }
      if (jsonObject.has("forceRecord")) {
        recordSetting.setForceRecord((Boolean) jsonObject.get("forceRecord"));
      }
      if (jsonObject.has("recordName")) {
        recordSetting.setRecordName((String) jsonObject.get("recordName"));
      }
      if (jsonObject.has("recordFilePath")) {
        recordSetting.setRecordFilePath((String) jsonObject.get("recordFilePath"));
      }
      // Copies the array one element at a time into a new list; a failure on any element aborts
      // the whole parse into the catch below.
      if (jsonObject.has("errIds")) {
        JSONArray jsonArray = jsonObject.getJSONArray("errIds");
        ArrayList<String> errIds = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++)
          errIds.add(jsonArray.getString(i));
        recordSetting.setErrIds(errIds);
      }
      if (jsonObject.has("needSoundIntensity")) {
        recordSetting.setNeedSoundIntensity((Boolean) jsonObject.get("needSoundIntensity"));
      }

      if (jsonObject.has("audioType")) {
        recordSetting.setAudioType((String) jsonObject.get("audioType"));
      }
      if (jsonObject.has("sampleRate")) {
        recordSetting.setSampleRate((Integer) jsonObject.get("sampleRate"));
      }
      if (jsonObject.has("compress")) {
        recordSetting.setCompress((String) jsonObject.get("compress"));
      }
      if (jsonObject.has("max_ogg_delay")) {
        recordSetting.setMax_ogg_delay((Integer) jsonObject.get("max_ogg_delay"));
      }
      if (jsonObject.has("serverTimeout")) {
        recordSetting.setServerTimeout((Integer) jsonObject.get("serverTimeout"));
      }
      if (jsonObject.has("duration")) {
        recordSetting.setDuration((Integer) jsonObject.get("duration"));
      }
      if (jsonObject.has("durationInterval")) {
        recordSetting.setDurationInterval((Integer) jsonObject.get("durationInterval"));
      }
      if (jsonObject.has("chunkSize")) {
        recordSetting.setChunkSize((Integer) jsonObject.get("chunkSize"));
      }
      if (jsonObject.has("customized_sig_url")) {
        recordSetting.setCustomized_sig_url((String) jsonObject.get("customized_sig_url"));
      }
      if (jsonObject.has("customized_sig")) {
        recordSetting.setCustomized_sig((String) jsonObject.get("customized_sig"));
      }
      // When "serverTimeout" is also present, the request object is rebuilt from its string form
      // so the parsed original is left alone, and serverTimeout is written into the copy. For
      // example {"request":{"a":1},"serverTimeout":30} yields a request string holding both "a":1
      // and "serverTimeout":30.
      if (jsonObject.has("request")) {
        String request = "";
        if (jsonObject.has("serverTimeout")) {
          JSONObject temp = new JSONObject(jsonObject.getJSONObject("request").toString());
          temp.put("serverTimeout", ((Integer) jsonObject.get("serverTimeout")).intValue());
          request = temp.toString();
        } else {
          request = jsonObject.getJSONObject("request").toString();
        }
        recordSetting.setRequest(request);
      }
    } catch (Exception e) {
      Log.e("flutter_ralrato_plugin", "exception", e);
      isSetParams = false;
      result.error("error", e.getMessage(), null);
    }
    if (!isSetParams)
      return;
    // Forwards each recorder event to Dart under the same method name. Events that carry data wrap
    // it in a map under the key "result"; events without data send null arguments.
    OnRecorderListener onRecorderListener = new OnRecorderListener() {

      @Override
      public void onPause() {
        channel.invokeMethod("onPause", null, null);
      }

      @Override
      public void onRecordEnd() {
        channel.invokeMethod("onRecordEnd", null, null);
      }

      @Override
      public void onRecording(int vad, int volume) {
        // vad 1 and volume 40 become the map
        // {"result":"{\"vad_status\":1,\"sound_intensity\":40}"}. If building the JSON throws, the
        // event is still sent, with null arguments.
        try {
          JSONObject jsonObj = new JSONObject();
          jsonObj.put("vad_status", vad);//vad状态
          jsonObj.put("sound_intensity", volume);//音量级别
          Map<String, String> result = new HashMap<String, String>() {
            {
              put("result", jsonObj.toString());
            }
          };
          channel.invokeMethod("onRecording", result, null);
        } catch (Exception e) {
          Log.e("flutter_ralrato_plugin", "exception", e);
          channel.invokeMethod("onRecording", null, null);
        }
      }

      @Override
      public void onScore(String scoreData) {
        Map<String, String> result = new HashMap<String, String>() {
          {
            put("result", scoreData);
          }
        };
        channel.invokeMethod("onScore", result, null);
      }

      @Override
      public void onStart() {
        channel.invokeMethod("onStart", null, null);
      }

      @Override
      public void onStartRecordFail(String errCode) {
        Map<String, String> result = new HashMap<String, String>() {
          {
            put("result", errCode);
          }
        };
        channel.invokeMethod("onStartRecordFail", result, null);
      }

      @Override
      public void onTick(long remain, double percent) {
        // JSONObject.put rejects a NaN or infinite double, so such a percent lands in the catch
        // and the tick goes out with null arguments. A normal tick of 1500 ms and 0.25 gives
        // {"millisUntilFinished":1500,"percentUntilFinished":0.25} as the result string.
        try {
          JSONObject jsonObj = new JSONObject();
          jsonObj.put("millisUntilFinished", remain);
          jsonObj.put("percentUntilFinished", percent);
          Map<String, String> result = new HashMap<String, String>() {
            {
              put("result", jsonObj.toString());
            }
          };
          channel.invokeMethod("onTick", result, null);
        } catch (Exception e) {
          Log.e("flutter_ralrato_plugin", "exception", e);
          channel.invokeMethod("onTick", null, null);
        }
      }
    };
    // Each call makes a new single-thread executor. shutdown right after execute lets the one
    // queued task run and then frees the thread. The reply below is sent without waiting for the
    // task; an exception from existsAudioTrans is only logged and never reaches Dart as an error.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.execute(() -> {
      try {
        SkEgnManager.getInstance(this.context).existsAudioTrans(recordSetting, onRecorderListener);
      } catch (Exception e) {
        Log.e("flutter_ralrato_plugin", "exception", e);
      }
    });
    executor.shutdown();
    result.success("success");
  }

  /**
   * getInstance is called for its side effect only and its return value is dropped before the
   * static engine field is read. The reply is the string "true" when that field is nonzero and
   * "false" otherwise, not a Dart bool.
   */
  private void ralratoGetEngineStatus(MethodCall call, @NonNull Result result) {
    SkEgnManager.getInstance(this.context);
    result.success(SkEgnManager.engine != 0 ? "true" : "false");
  }

  /**
   * Passes the manager's value straight back as the reply.
   */
  private void ralratoGetLastRecordPath(MethodCall call, @NonNull Result result) {
    //获取上一次录音路径
    result.success(SkEgnManager.getInstance(this.context).getLastRecordPath());
  }

  /**
   * The "needPermission" argument is unboxed into a primitive boolean, and "setting" is
   * dereferenced directly, so both must be present in the call.
   */
  private void ralratoInitEngine(MethodCall call, @NonNull Result result) {
    //sdk初始化
    boolean needPermission = call.argument("needPermission");
    // Runtime permission requests exist only from API 23 (M). checkPermission returns before the
    // user answers, so engine init goes on without waiting for the decision.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && needPermission) {
      // 6.0及以上动态申请权限
      checkPermission();
    }
    String appKey = call.argument("appKey");
    String secretKey = call.argument("secretKey");
    String userId = call.argument("userId");
    Map setting = call.argument("setting");
    // Defaults to "cloud". Only "native" or "multi" make the code below look up bundled resources
    // and the default provision file.
    String engineType = "cloud";
    if (setting.containsKey("engineType")) {
      engineType = (String) setting.get("engineType");
    }
    //SDK初始化必要参数设置
    EngineSetting engineSetting = EngineSetting.getInstance(this.context);
    // Init events go to Dart under the same names. onInitEngineFailed passes errorId as the bare
    // argument, not wrapped in a "result" map the way recorder events are.
    engineSetting.setOnInitEngineListener(new OnInitEngineListener() {
      @Override
      public void onInitEngineFailed(String errorId) {
        channel.invokeMethod("onInitEngineFailed", errorId, null);
      }

      @Override
      public void onInitEngineSuccess() {
        channel.invokeMethod("onInitEngineSuccess", null, null);
      }

      @Override
      public void onStartInitEngine() {
        channel.invokeMethod("onStartInitEngine", null, null);
      }
    });

    // Each setter runs only when its key is present, so any field missing from this map keeps
    // whatever value engineSetting already held.
    if (setting.containsKey("engineType")) {
      engineSetting.setEngineType((String) setting.get("engineType"));
    }
    if (setting.containsKey("serverAddress")) {
      engineSetting.setServerAddress((String) setting.get("serverAddress"));
    }
    if (setting.containsKey("sdkCfgAddr")) {
      engineSetting.setSdkCfgAddr((String) setting.get("sdkCfgAddr"));
    }
    if (setting.containsKey("connectTimeout")) {
      engineSetting.setConnectTimeout((Integer) setting.get("connectTimeout"));
    }
    if (setting.containsKey("serverTimeout")) {
      engineSetting.setServerTimeout((Integer) setting.get("serverTimeout"));
    }
    if (setting.containsKey("enableUploadLog")) {
      engineSetting.setEnableUploadLog((Boolean) setting.get("enableUploadLog"));
    }
    if (setting.containsKey("enableSaveLogCatToFile")) {
      engineSetting.setEnableSaveLogCatToFile((Boolean) setting.get("enableSaveLogCatToFile"));
    }

    // An explicit "nativeResourcePath" always wins. Otherwise, for native or multi engines, the
    // bundled native.res is used when there is no "languages" key or the list contains "en". A
    // languages list without "en", or a languages key mapped to null, sets the path to null.
    if (setting.containsKey("nativeResourcePath")) {
      String res = (String) setting.get("nativeResourcePath");
      engineSetting.setNativeResourcePath(res);
    } else if (engineType.equals("native") || engineType.equals("multi")) {
      if (!setting.containsKey("languages") || (setting.get("languages") != null && ((List) setting.get("languages")).contains("en"))) {
        // A failed copy yields null and leaves the resource path unset rather than setting it to
        // null or empty.
        String path = getResPath("native.res");
        if (path != null && !path.equals(""))
          engineSetting.setNativeResourcePath(path);
      } else {
        engineSetting.setNativeResourcePath(null);
      }
    }
    // Same rule as the English resource, keyed on "cn" and native_cn.res. With languages ["cn"],
    // the English path ends null and the Chinese path points at the copied native_cn.res.
    if (setting.containsKey("nativeCNResourcePath")) {
      String res = (String) setting.get("nativeCNResourcePath");
      engineSetting.setNativeCNResourcePath(res);
    } else if (engineType.equals("native") || engineType.equals("multi")) {
      if (!setting.containsKey("languages") || (setting.get("languages") != null && ((List) setting.get("languages")).contains("cn"))) {
        String path = getResPath("native_cn.res");
        if (path != null && !path.equals(""))
          engineSetting.setNativeCNResourcePath(path);
      } else {
        engineSetting.setNativeCNResourcePath(null);
      }
    }
    if (setting.containsKey("isVADEnabled")) {
      engineSetting.setVADEnabled((Boolean) setting.get("isVADEnabled"));
    }
    if (setting.containsKey("isSDKLogEnabled")) {
      engineSetting.setSDKLogEnabled((Boolean) setting.get("isSDKLogEnabled"));
    }
    // Runs after isSDKLogEnabled, so any logLevel turns SDK logging on.
    // {"isSDKLogEnabled":false,"logLevel":2} ends with logging enabled.
    if (setting.containsKey("logLevel")) {
      engineSetting.setSDKLogEnabled(true);
      engineSetting.setLogLevel((Integer) setting.get("logLevel"));
    }
    if (setting.containsKey("autoDetectNetwork")) {
      engineSetting.setAutoDetectNetwork((Boolean) setting.get("autoDetectNetwork"));
    }

    // An explicit provisionPath wins. Otherwise native and multi engines use a copy of the bundled
    // skegn.provision, and a failed copy leaves the provision path unset.
    if (setting.containsKey("provisionPath")) {
      String provisionPath = (String) setting.get("provisionPath");
      engineSetting.setProvisionPath(provisionPath);
    } else if (engineType.equals("native") || engineType.equals("multi")) {
      String path = getDefaultProvisionPath();
      if (path != null && !path.equals(""))
        engineSetting.setProvisionPath(path);
    }
    //初始化SDK
    SkEgnManager.getInstance(this.context).initEngine(appKey, secretKey, userId, engineSetting);

    // Replies before init finishes; Dart learns the outcome only through the three init listener
    // events.
    result.success("success");
  }

  private void ralratoPauseRecord(MethodCall call, @NonNull Result result) {
    //暂停录音
    SkEgnManager.getInstance(this.context).pauseRecord();
    result.success("success");
  }

  /**
   * Registers the listener before starting playback so that start and failure events reach it.
   * Play ticks go to Dart as "onPlayTick", apart from the recorder's "onTick".
   */
  private void ralratoPlayWithPath(MethodCall call, @NonNull Result result) {
    String path = call.argument("path");
    OnPlayerListener onPlayerListener = new OnPlayerListener() {
      @Override
      public void onPlayEnd() {
        channel.invokeMethod("onPlayEnd", null, null);
      }

      @Override
      public void onPlayStart() {
        channel.invokeMethod("onPlayStart", null, null);
      }

      @Override
      public void onPlayStartFail(String errId) {
        Map<String, String> result = new HashMap<String, String>() {
          {
            put("result", errId);
          }
        };
        channel.invokeMethod("onPlayStartFail", result, null);
      }

      @Override
      public void onTick(long remain, double percent) {
        // As in the recorder tick, a NaN or infinite percent makes put throw and the event goes
        // out with null arguments.
        try {
          JSONObject jsonObj = new JSONObject();
          jsonObj.put("millisUntilFinished", remain);
          jsonObj.put("percentUntilFinished", percent);

          Map<String, String> result = new HashMap<String, String>() {
            {
              put("result", jsonObj.toString());
            }
          };
          channel.invokeMethod("onPlayTick", result, null);
        } catch (Exception e) {
          Log.e("flutter_ralrato_plugin", "exception", e);
          channel.invokeMethod("onPlayTick", null, null);
        }
      }
    };
    SkEgnManager.getInstance(this.context).setPlayerListener(onPlayerListener);
    SkEgnManager.getInstance(this.context).playWithPath(path);
    result.success("success");
  }

  /**
   * Same listener and event names as ralratoPlayWithPath, but playback() is called without a path
   * argument.
   */
  private void ralratoPlayback(MethodCall call, @NonNull Result result) {
    OnPlayerListener onPlayerListener = new OnPlayerListener() {
      @Override
      public void onPlayEnd() {
        channel.invokeMethod("onPlayEnd", null, null);
      }

      @Override
      public void onPlayStart() {
        channel.invokeMethod("onPlayStart", null, null);
      }

      @Override
      public void onPlayStartFail(String errId) {
        Map<String, String> result = new HashMap<String, String>() {
          {
            put("result", errId);
          }
        };
        channel.invokeMethod("onPlayStartFail", result, null);
      }

      @Override
      public void onTick(long remain, double percent) {
        try {
          JSONObject jsonObj = new JSONObject();
          jsonObj.put("millisUntilFinished", remain);
          jsonObj.put("percentUntilFinished", percent);

          Map<String, String> result = new HashMap<String, String>() {
            {
              put("result", jsonObj.toString());
            }
          };
          channel.invokeMethod("onPlayTick", result, null);
        } catch (Exception e) {
          Log.e("flutter_ralrato_plugin", "exception", e);
          channel.invokeMethod("onPlayTick", null, null);
        }
      }
    };
    SkEgnManager.getInstance(this.context).setPlayerListener(onPlayerListener);
    SkEgnManager.getInstance(this.context).playback();
    result.success("success");
  }

  private void ralratoRestartRecord(MethodCall call, @NonNull Result result) {
    //重新开始录音
    SkEgnManager.getInstance(this.context).restartRecord();
    result.success("success");
  }

  /**
   * Parses "setting" like ralratoExistsAudioTrans, except that there is no audioPath key and sound
   * intensity comes from "isNeedSoundIntensity". startRecord is called on the calling thread
   * rather than on an executor.
   */
  private void ralratoStart(MethodCall call, @NonNull Result result) {
    //参数设置
    RecordSetting recordSetting = new RecordSetting();
    boolean isSetParams = true;
    String setting = call.argument("setting");
    try {
      JSONObject jsonObject = new JSONObject(setting);
      if (jsonObject.has("coreType")) {
        recordSetting.setCoreType((String) jsonObject.get("coreType"));
      }
      if (jsonObject.has("coreProvideType")) {
        recordSetting.setCoreProvideType((String) jsonObject.get("coreProvideType"));
      }
      if (jsonObject.has("seek")) {
        recordSetting.setSeek((Integer) jsonObject.get("seek"));
      }
      if (jsonObject.has("ref_length")) {
        recordSetting.setRef_length((Integer) jsonObject.get("ref_length"));
      }
      if (jsonObject.has("autoRetry")) {
        recordSetting.setAutoRetry((Boolean) jsonObject.get("autoRetry"));
      }
      if (jsonObject.has("forceRecord")) {
        recordSetting.setForceRecord((Boolean) jsonObject.get("forceRecord"));
      }
      if (jsonObject.has("recordName")) {
        recordSetting.setRecordName((String) jsonObject.get("recordName"));
      }
      if (jsonObject.has("recordFilePath")) {
        recordSetting.setRecordFilePath((String) jsonObject.get("recordFilePath"));
      }
      if (jsonObject.has("errIds")) {
        JSONArray jsonArray = jsonObject.getJSONArray("errIds");
        ArrayList<String> errIds = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++)
          errIds.add(jsonArray.getString(i));
        recordSetting.setErrIds(errIds);
      }
      if (jsonObject.has("isNeedSoundIntensity")) {
        recordSetting.setNeedSoundIntensity((Boolean) jsonObject.get("isNeedSoundIntensity"));
      }

      if (jsonObject.has("audioType")) {
        recordSetting.setAudioType((String) jsonObject.get("audioType"));
      }
      if (jsonObject.has("sampleRate")) {
        recordSetting.setSampleRate((Integer) jsonObject.get("sampleRate"));
      }
      if (jsonObject.has("compress")) {
        recordSetting.setCompress((String) jsonObject.get("compress"));
      }
      if (jsonObject.has("max_ogg_delay")) {
        recordSetting.setMax_ogg_delay((Integer) jsonObject.get("max_ogg_delay"));
      }
      if (jsonObject.has("serverTimeout")) {
        recordSetting.setServerTimeout((Integer) jsonObject.get("serverTimeout"));
      }
      if (jsonObject.has("duration")) {
        recordSetting.setDuration((Integer) jsonObject.get("duration"));
      }
      if (jsonObject.has("durationInterval")) {
        recordSetting.setDurationInterval((Integer) jsonObject.get("durationInterval"));
      }
      if (jsonObject.has("chunkSize")) {
        recordSetting.setChunkSize((Integer) jsonObject.get("chunkSize"));
      }
      if (jsonObject.has("customized_sig_url")) {
        recordSetting.setCustomized_sig_url((String) jsonObject.get("customized_sig_url"));
      }
      if (jsonObject.has("customized_sig")) {
        recordSetting.setCustomized_sig((String) jsonObject.get("customized_sig"));
      }
      // Same merge as in ralratoExistsAudioTrans: when both keys are present, serverTimeout is
      // copied into the request object's string form.
      if (jsonObject.has("request")) {
        String request = "";
        if (jsonObject.has("serverTimeout")) {
          JSONObject temp = new JSONObject(jsonObject.getJSONObject("request").toString());
          temp.put("serverTimeout", ((Integer) jsonObject.get("serverTimeout")).intValue());
          request = temp.toString();
        } else {
          request = jsonObject.getJSONObject("request").toString();
        }
        recordSetting.setRequest(request);
      }
    } catch (Exception e) {
      // A failed parse replies once with an error and skips the recording start and the success
      // reply.
      Log.e("flutter_ralrato_plugin", "exception", e);
      isSetParams = false;
      result.error("error", e.getMessage(), null);
    }
    if (!isSetParams)
      return;
    OnRecorderListener onRecorderListener = new OnRecorderListener() {

      @Override
      public void onPause() {
        channel.invokeMethod("onPause", null, null);
      }

      @Override
      public void onRecordEnd() {
        channel.invokeMethod("onRecordEnd", null, null);
      }

      @Override
      public void onRecording(int vad, int volume) {
        try {
          JSONObject jsonObj = new JSONObject();
          jsonObj.put("vad_status", vad);//vad状态
          jsonObj.put("sound_intensity", volume);//音量级别
          Map<String, String> result = new HashMap<String, String>() {
            {
              put("result", jsonObj.toString());
            }
          };
          channel.invokeMethod("onRecording", result, null);
        } catch (Exception e) {
          Log.e("flutter_ralrato_plugin", "exception", e);
          channel.invokeMethod("onRecording", null, null);
        }
      }

      @Override
      public void onScore(String scoreData) {
        Map<String, String> result = new HashMap<String, String>() {
          {
            put("result", scoreData);
          }
        };
        channel.invokeMethod("onScore", result, null);
      }

      @Override
      public void onStart() {
        channel.invokeMethod("onStart", null, null);
      }

      @Override
      public void onStartRecordFail(String errCode) {
        Map<String, String> result = new HashMap<String, String>() {
          {
            put("result", errCode);
          }
        };
        channel.invokeMethod("onStartRecordFail", result, null);
      }

      @Override
      public void onTick(long remain, double percent) {
        try {
          JSONObject jsonObj = new JSONObject();
          jsonObj.put("millisUntilFinished", remain);
          jsonObj.put("percentUntilFinished", percent);
          Map<String, String> result = new HashMap<String, String>() {
            {
              put("result", jsonObj.toString());
            }
          };
          channel.invokeMethod("onTick", result, null);
        } catch (Exception e) {
          Log.e("flutter_ralrato_plugin", "exception", e);
          channel.invokeMethod("onTick", null, null);
        }
      }
    };
    //开始录音
    SkEgnManager.getInstance(this.context).startRecord(recordSetting, onRecorderListener);
    // Sent once startRecord returns; start, score and failure arrive later through the listener.
    result.success("success");
  }

  private void ralratoStop(MethodCall call, @NonNull Result result) {
    //停止录音
    SkEgnManager.getInstance(this.context).stopRecord();
    result.success("success");
  }

  private void ralratoStopPlay(MethodCall call, @NonNull Result result) {
    //停止播放
    SkEgnManager.getInstance(this.context).stopPlay();
    result.success("success");
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding activityPluginBinding) {
    // Runs the same setup as a reattach after a config change.
    initActivityBinding(activityPluginBinding);
  }

  @Override
  public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    // This channel name and the "RalraTo." method names must match the Dart side exactly.
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "flutter_plugin_ralrato");
    // Incoming calls reach onMethodCall only after this handler is set.
    channel.setMethodCallHandler(this);
    // The application context outlives any activity, so it is safe to keep for manager and asset
    // calls between activity changes.
    context = flutterPluginBinding.getApplicationContext();
    this.flutterPluginBinding = flutterPluginBinding;
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
    // Only detaches the handler; the channel, context and binding fields keep their old values.
    channel.setMethodCallHandler(null);
  }

  /**
   * Dispatches on the exact method name. Each handler replies once, either success or error. Any
   * other name gets notImplemented, which Dart sees as a MissingPluginException.
   */
  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    if (call.method.equals("RalraTo.InitPermission")){
      initPermission(call, result);
    }else if (call.method.equals("RalraTo.InitEngine")){
      ralratoInitEngine(call, result);
    }else if (call.method.equals("RalraTo.Start")){
      ralratoStart(call, result);
    }else if (call.method.equals("RalraTo.Stop")){
      ralratoStop(call, result);
    }else if (call.method.equals("RalraTo.Cancel")){
      ralratoCancel(call, result);
    }else if (call.method.equals("RalraTo.Playback")){
      ralratoPlayback(call, result);
    }else if (call.method.equals("RalraTo.PlayWithPath")){
      ralratoPlayWithPath(call, result);
    }else if (call.method.equals("RalraTo.StopPlay")){
      ralratoStopPlay(call, result);
    }else if (call.method.equals("RalraTo.DeleteEngine")){
      ralratoDeleteEngine(call, result);
    }else if (call.method.equals("RalraTo.GetLastRecordPath")){
      ralratoGetLastRecordPath(call, result);
    }else if (call.method.equals("RalraTo.GetEngineStatus")){
      ralratoGetEngineStatus(call, result);
    }else if (call.method.equals("RalraTo.Dispose")){
      ralratoDispose(call, result);
    }else if (call.method.equals("RalraTo.ExistsAudioTrans")){
      ralratoExistsAudioTrans(call, result);
    }else if (call.method.equals("RalraTo.PauseRecord")){
      ralratoPauseRecord(call, result);
    }else if (call.method.equals("RalraTo.RestartRecord")){
      ralratoRestartRecord(call, result);
    }else {
      result.notImplemented();
    }
  }

  /**
   * Leaves the activity field and the permission listener registration in place.
   */
  @Override
  public void onDetachedFromActivity() {

  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding activityPluginBinding) {
    // The new binding gets its own listener registration, and the activity field switches to the
    // recreated activity.
    initActivityBinding(activityPluginBinding);
  }

  /**
   * Does nothing; the reattach callback above supplies the new activity.
   */
  @Override
  public void onDetachedFromActivityForConfigChanges() {

  }

  /**
   * Acts only on request code 1 and looks only at the first entry, which is RECORD_AUDIO because
   * both request sites list it first. Audio granted with storage denied still sends "onGrant". The
   * method returns true only on a grant; after sending "onDenied" it returns false.
   */
  @Override
  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == 1) {
      // a cancelled request delivers empty result arrays
      if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        if (this.channel != null) {
          this.channel.invokeMethod("onGrant", null, null);
        }
        return true;
      } else {
        this.channel.invokeMethod("onDenied", null, null);
      }
    }
    return false;
  }

  /**
   * Same check and request as initPermission but without a reply, for use inside
   * ralratoInitEngine; the user's answer still comes back through onRequestPermissionsResult.
   */
  private void checkPermission() {
    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, 1);
    }
  }
}
