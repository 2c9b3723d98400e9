// Stand-in for the speech-evaluation SDK, which can't be had here: the events of initEngine.
package com.ralrato.listener;

public interface OnInitEngineListener {
  void onStartInitEngine();

  void onInitEngineSuccess();

  void onInitEngineFailed(String errorId);
}
