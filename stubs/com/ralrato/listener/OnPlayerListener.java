// Stand-in for the speech-evaluation SDK, which can't be had here: the events of playback.
package com.ralrato.listener;

public interface OnPlayerListener {
  void onPlayStart();

  /** ms of the file left, and that share of its length. */
  void onTick(long remain, double percent);

  void onPlayEnd();

  void onPlayStartFail(String errId);
}
