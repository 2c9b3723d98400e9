// Stand-in for the speech-evaluation SDK, which can't be had here: the engine's settings, one
// instance per process. The server, log and network settings are only held: nothing here uses them.
package com.ralrato.setting;

import android.content.Context;

import com.ralrato.listener.OnInitEngineListener;

public class EngineSetting {
  private static EngineSetting instance;

  private OnInitEngineListener onInitEngineListener;
  private String engineType = "cloud";
  private String serverAddress;
  private String sdkCfgAddr;
  private int connectTimeout;
  private int serverTimeout;
  private boolean enableUploadLog;
  private boolean enableSaveLogCatToFile;
  private String nativeResourcePath;
  private String nativeCNResourcePath;
  private boolean vadEnabled;
  private boolean sdkLogEnabled;
  private int logLevel;
  private boolean autoDetectNetwork;
  private String provisionPath;

  public static synchronized EngineSetting getInstance(Context context) {
    if (instance == null) {
      instance = new EngineSetting();
    }
    return instance;
  }

  public OnInitEngineListener getOnInitEngineListener() {
    return onInitEngineListener;
  }

  public void setOnInitEngineListener(OnInitEngineListener onInitEngineListener) {
    this.onInitEngineListener = onInitEngineListener;
  }

  /** "cloud", "native" or "multi". */
  public String getEngineType() {
    return engineType;
  }

  public void setEngineType(String engineType) {
    this.engineType = engineType;
  }

  public void setServerAddress(String serverAddress) {
    this.serverAddress = serverAddress;
  }

  public void setSdkCfgAddr(String sdkCfgAddr) {
    this.sdkCfgAddr = sdkCfgAddr;
  }

  public void setConnectTimeout(int connectTimeout) {
    this.connectTimeout = connectTimeout;
  }

  public void setServerTimeout(int serverTimeout) {
    this.serverTimeout = serverTimeout;
  }

  public void setEnableUploadLog(boolean enableUploadLog) {
    this.enableUploadLog = enableUploadLog;
  }

  public void setEnableSaveLogCatToFile(boolean enableSaveLogCatToFile) {
    this.enableSaveLogCatToFile = enableSaveLogCatToFile;
  }

  /** The English native resource. */
  public String getNativeResourcePath() {
    return nativeResourcePath;
  }

  public void setNativeResourcePath(String nativeResourcePath) {
    this.nativeResourcePath = nativeResourcePath;
  }

  /** The Chinese native resource. */
  public String getNativeCNResourcePath() {
    return nativeCNResourcePath;
  }

  public void setNativeCNResourcePath(String nativeCNResourcePath) {
    this.nativeCNResourcePath = nativeCNResourcePath;
  }

  public void setVADEnabled(boolean vadEnabled) {
    this.vadEnabled = vadEnabled;
  }

  public void setSDKLogEnabled(boolean sdkLogEnabled) {
    this.sdkLogEnabled = sdkLogEnabled;
  }

  public void setLogLevel(int logLevel) {
    this.logLevel = logLevel;
  }

  public void setAutoDetectNetwork(boolean autoDetectNetwork) {
    this.autoDetectNetwork = autoDetectNetwork;
  }

  public void setProvisionPath(String provisionPath) {
    this.provisionPath = provisionPath;
  }
}
