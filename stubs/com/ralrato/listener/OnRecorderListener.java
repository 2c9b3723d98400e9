// Stand-in for the speech-evaluation SDK, which can't be had here: the events of a recording or
// of the scoring of a file.
package com.ralrato.listener;

public interface OnRecorderListener {
  void onStart();

  void onPause();

  /** Per chunk of audio: vad 1 when there is sound, volume its level 0-100. */
  void onRecording(int vad, int volume);

  /** While a duration is set: ms of it left, and that share of the duration. */
  void onTick(long remain, double percent);

  void onRecordEnd();

  void onScore(String result);

  void onStartRecordFail(String errCode);
}
