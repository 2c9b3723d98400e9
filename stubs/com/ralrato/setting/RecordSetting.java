// Stand-in for the speech-evaluation SDK, which can't be had here: the settings of one recording
// or scoring. What the stand-in does not use (the evaluation server's own settings) is only held.
package com.ralrato.setting;

import java.util.ArrayList;

public class RecordSetting {
  private String coreType;
  private String coreProvideType;
  private String recordFilePath;
  private String recordName;
  private int seek;
  private int ref_length;
  private boolean autoRetry;
  private boolean forceRecord;
  private ArrayList<String> errIds;
  private boolean needSoundIntensity;
  private String audioType;
  private int sampleRate = 16000;
  private String compress;
  private int max_ogg_delay;
  private int serverTimeout;
  private int duration;
  private int durationInterval = 1000;
  private int chunkSize;
  private String customized_sig_url;
  private String customized_sig;
  private String request;

  public String getCoreType() {
    return coreType;
  }

  public void setCoreType(String coreType) {
    this.coreType = coreType;
  }

  public void setCoreProvideType(String coreProvideType) {
    this.coreProvideType = coreProvideType;
  }

  /** The folder of the recording, or the file to score. */
  public String getRecordFilePath() {
    return recordFilePath;
  }

  public void setRecordFilePath(String recordFilePath) {
    this.recordFilePath = recordFilePath;
  }

  public String getRecordName() {
    return recordName;
  }

  public void setRecordName(String recordName) {
    this.recordName = recordName;
  }

  public void setSeek(int seek) {
    this.seek = seek;
  }

  public void setRef_length(int ref_length) {
    this.ref_length = ref_length;
  }

  public void setAutoRetry(boolean autoRetry) {
    this.autoRetry = autoRetry;
  }

  public void setForceRecord(boolean forceRecord) {
    this.forceRecord = forceRecord;
  }

  public void setErrIds(ArrayList<String> errIds) {
    this.errIds = errIds;
  }

  public boolean isNeedSoundIntensity() {
    return needSoundIntensity;
  }

  public void setNeedSoundIntensity(boolean needSoundIntensity) {
    this.needSoundIntensity = needSoundIntensity;
  }

  public void setAudioType(String audioType) {
    this.audioType = audioType;
  }

  public int getSampleRate() {
    return sampleRate;
  }

  public void setSampleRate(int sampleRate) {
    this.sampleRate = sampleRate;
  }

  public void setCompress(String compress) {
    this.compress = compress;
  }

  public void setMax_ogg_delay(int max_ogg_delay) {
    this.max_ogg_delay = max_ogg_delay;
  }

  public void setServerTimeout(int serverTimeout) {
    this.serverTimeout = serverTimeout;
  }

  /** ms of audio after which the recording ends by itself; 0 for none. */
  public int getDuration() {
    return duration;
  }

  public void setDuration(int duration) {
    this.duration = duration;
  }

  /** ms of audio between two onTick. */
  public int getDurationInterval() {
    return durationInterval;
  }

  public void setDurationInterval(int durationInterval) {
    this.durationInterval = durationInterval;
  }

  public void setChunkSize(int chunkSize) {
    this.chunkSize = chunkSize;
  }

  public void setCustomized_sig_url(String customized_sig_url) {
    this.customized_sig_url = customized_sig_url;
  }

  public void setCustomized_sig(String customized_sig) {
    this.customized_sig = customized_sig;
  }

  /** The evaluation request, a JSON object as text. */
  public String getRequest() {
    return request;
  }

  public void setRequest(String request) {
    this.request = request;
  }
}
