// Stand-in for the speech-evaluation SDK, which can't be had here. It records 16-bit mono PCM with
// Android's AudioRecord into WAV files and plays WAV files with AudioTrack. The evaluation server
// can't be had either: a score here is a JSON object made from what the engine got (core type,
// request, audio file, its length and mean level), with no pronunciation score in it.
package com.ralrato;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.ralrato.listener.OnInitEngineListener;
import com.ralrato.listener.OnPlayerListener;
import com.ralrato.listener.OnRecorderListener;
import com.ralrato.setting.EngineSetting;
import com.ralrato.setting.RecordSetting;
import com.ralrato.util.AiUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

public class SkEgnManager {
  /** The engine's handle: non-zero while an engine is up. */
  public static long engine;

  /** The level 0-100 above which a chunk counts as sound (vad 1). */
  private static final int VAD_LEVEL = 2;
  private static SkEgnManager instance;

  private Context context;
  private EngineSetting engineSetting;
  private volatile OnRecorderListener recorderListener;
  private volatile OnPlayerListener playerListener;
  private volatile Job recordJob;
  private volatile Job playJob;
  private volatile String lastRecordPath;

  /** One recording, scoring or playback on its worker thread, and what it has taken so far. */
  private static class Job {
    volatile boolean stopped;
    volatile boolean cancelled;
    volatile boolean paused;
    long samples;
    long levelSum;
  }

  public static synchronized SkEgnManager getInstance(Context context) {
    if (instance == null) {
      instance = new SkEgnManager();
    }
    instance.context = context;
    return instance;
  }

  /** The evaluation server is not contacted: only the keys and the native resources are checked. */
  public void initEngine(String appKey, String secretKey, String userId, EngineSetting setting) {
    engineSetting = setting;
    OnInitEngineListener listener = setting.getOnInitEngineListener();
    if (listener != null) {
      listener.onStartInitEngine();
    }
    String type = setting.getEngineType();
    String reason = null;
    if (appKey == null || appKey.isEmpty() || secretKey == null || secretKey.isEmpty()) {
      reason = "appKey and secretKey are required";
    } else if (("native".equals(type) || "multi".equals(type))
        && !readable(setting.getNativeResourcePath()) && !readable(setting.getNativeCNResourcePath())) {
      reason = "no readable native resource";
    }
    engine = reason == null ? 1 : 0;
    if (listener != null) {
      if (reason == null) {
        listener.onInitEngineSuccess();
      } else {
        listener.onInitEngineFailed(reason);
      }
    }
  }

  public void startRecord(RecordSetting setting, OnRecorderListener listener) {
    String reason = begin(listener);
    AudioRecord recorder = null;
    File file = null;
    if (reason == null) {
      try {
        int rate = setting.getSampleRate();
        int size = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, Math.max(size, rate / 5 * 2));
        recorder.startRecording();
        File folder = setting.getRecordFilePath() != null ? new File(setting.getRecordFilePath())
            : new File(AiUtil.externalFilesDir(context), "record");
        String name = setting.getRecordName();
        file = new File(folder, name == null || name.isEmpty() ? System.currentTimeMillis() + ".wav" : name);
        folder.mkdirs();
      } catch (Exception e) {
        reason = "the recorder can't start: " + e.getMessage();
      }
    }
    if (reason != null) {
      if (recorder != null) {
        recorder.release();
      }
      startFailed(reason);
      return;
    }
    Job job = new Job();
    recordJob = job;
    lastRecordPath = file.getAbsolutePath();
    AudioRecord audio = recorder;
    File wav = file;
    new Thread(() -> record(job, audio, wav, setting), "skegn-record").start();
  }

  private void record(Job job, AudioRecord recorder, File file, RecordSetting setting) {
    int rate = setting.getSampleRate();
    long duration = setting.getDuration();
    long interval = setting.getDurationInterval();
    long nextTick = interval;
    long limit = duration * rate / 1000;
    short[] samples = new short[rate / 10];
    byte[] bytes = new byte[samples.length * 2];
    toRecorder(OnRecorderListener::onStart);
    try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
      out.setLength(0);
      out.write(new byte[44]);
      long start = System.nanoTime();
      while (!job.stopped && (duration <= 0 || job.samples < limit)) {
        if (job.paused) {
          if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            recorder.stop();
            toRecorder(OnRecorderListener::onPause);
          }
          Thread.sleep(10);
          start = System.nanoTime() - job.samples * 1_000_000_000L / rate;
          continue;
        }
        if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
          recorder.startRecording();
        }
        int want = duration > 0 ? (int) Math.min(samples.length, limit - job.samples) : samples.length;
        int n = recorder.read(samples, 0, want);
        if (n <= 0) {
          break;
        }
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples, 0, n);
        out.write(bytes, 0, n * 2);
        chunk(job, setting, ShortBuffer.wrap(samples, 0, n));
        long ms = job.samples * 1000 / rate;
        for (; duration > 0 && interval > 0 && nextTick <= ms && nextTick <= duration; nextTick += interval) {
          long remain = duration - nextTick;
          toRecorder(l -> l.onTick(remain, remain / (double) duration));
        }
        waitUntil(start + job.samples * 1_000_000_000L / rate);
      }
      out.seek(0);
      out.write(wavHeader(rate, job.samples * 2));
    } catch (IOException | InterruptedException e) {
      job.cancelled = true;
      startFailed("recording failed: " + e.getMessage());
    } finally {
      recorder.stop();
      recorder.release();
    }
    finish(job, setting, file, rate, 1);
  }

  public void stopRecord() {
    end(recordJob, false);
  }

  /** Ends a recording or a scoring with no score. */
  public void cancel() {
    end(recordJob, true);
  }

  public void pauseRecord() {
    if (recordJob != null) {
      recordJob.paused = true;
    }
  }

  public void restartRecord() {
    if (recordJob != null) {
      recordJob.paused = false;
    }
  }

  /** Scores the WAV file recordFilePath, joined with recordName when that is not empty. */
  public void existsAudioTrans(RecordSetting setting, OnRecorderListener listener) {
    String reason = begin(listener);
    String path = setting.getRecordFilePath();
    String name = setting.getRecordName();
    File file = path == null ? null : name == null || name.isEmpty() ? new File(path) : new File(path, name);
    Wav wav = reason != null || file == null ? null : Wav.read(file);
    if (reason == null && wav == null) {
      reason = "not a 16-bit PCM WAV file: " + file;
    }
    if (reason != null) {
      startFailed(reason);
      return;
    }
    Job job = new Job();
    recordJob = job;
    new Thread(() -> {
      toRecorder(OnRecorderListener::onStart);
      try {
        wav.forEachChunk(job, (buffer, n) ->
            chunk(job, setting, ByteBuffer.wrap(buffer, 0, n).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()));
      } catch (IOException e) {
        job.cancelled = true;
        startFailed("reading failed: " + e.getMessage());
      }
      finish(job, setting, file, wav.rate, wav.channels);
    }, "skegn-score").start();
  }

  public String getLastRecordPath() {
    return lastRecordPath;
  }

  public void setPlayerListener(OnPlayerListener listener) {
    playerListener = listener;
  }

  public void playback() {
    playWithPath(lastRecordPath);
  }

  /** Plays a WAV file, in place of what is playing. */
  public void playWithPath(String path) {
    end(playJob, true);
    Wav wav = path == null ? null : Wav.read(new File(path));
    if (wav == null) {
      toPlayer(l -> l.onPlayStartFail("not a 16-bit PCM WAV file: " + path));
      return;
    }
    Job job = new Job();
    playJob = job;
    new Thread(() -> play(job, wav), "skegn-play").start();
  }

  private void play(Job job, Wav wav) {
    int frameBytes = wav.channels * 2;
    long length = wav.dataBytes / frameBytes * 1000 / wav.rate;
    AudioTrack track;
    try {
      int mask = wav.channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
      int size = AudioTrack.getMinBufferSize(wav.rate, mask, AudioFormat.ENCODING_PCM_16BIT);
      track = new AudioTrack(AudioManager.STREAM_MUSIC, wav.rate, mask, AudioFormat.ENCODING_PCM_16BIT,
          Math.max(size, wav.rate / 5 * frameBytes), AudioTrack.MODE_STREAM);
      track.play();
    } catch (Exception e) {
      toPlayer(l -> l.onPlayStartFail("the player can't start: " + e.getMessage()));
      return;
    }
    long start = System.nanoTime();
    toPlayer(OnPlayerListener::onPlayStart);
    try {
      wav.forEachChunk(job, (buffer, n) -> {
        track.write(buffer, 0, n);
        job.samples += n / frameBytes;
        waitUntil(start + job.samples * 1_000_000_000L / wav.rate);
        long remain = length - job.samples * 1000 / wav.rate;
        if (!job.cancelled && length > 0) {
          toPlayer(l -> l.onTick(remain, remain / (double) length));
        }
      });
    } catch (IOException e) {
      // the file went away while playing: the playback ends here
    }
    track.stop();
    track.release();
    if (!job.cancelled) {
      toPlayer(OnPlayerListener::onPlayEnd);
    }
  }

  public void stopPlay() {
    end(playJob, false);
  }

  /** No recorder or player event reaches the listeners set before. */
  public void clearActivityListener() {
    recorderListener = null;
    playerListener = null;
  }

  public void clearInitListener() {
    if (engineSetting != null) {
      engineSetting.setOnInitEngineListener(null);
    }
  }

  /** Ends recording and playing, and releases the engine. */
  public void recycle() {
    end(recordJob, true);
    end(playJob, true);
    engine = 0;
  }

  /** Takes the listener of a recording or scoring; the reason it can't start, or null. */
  private String begin(OnRecorderListener listener) {
    recorderListener = listener;
    if (engine == 0) {
      return "the engine is not initialised";
    }
    return recordJob != null ? "a recording or scoring is under way" : null;
  }

  private static void end(Job job, boolean cancel) {
    if (job != null) {
      job.cancelled |= cancel;
      job.stopped = true;
    }
  }

  /** Takes one chunk of 16-bit samples into the job; reports its level when that is asked for. */
  private void chunk(Job job, RecordSetting setting, ShortBuffer samples) {
    int n = samples.remaining();
    long sum = 0;
    while (samples.hasRemaining()) {
      sum += Math.abs(samples.get());
    }
    job.samples += n;
    job.levelSum += sum;
    int volume = n == 0 ? 0 : (int) (sum * 100 / (n * 32768L));
    if (setting.isNeedSoundIntensity()) {
      toRecorder(l -> l.onRecording(volume > VAD_LEVEL ? 1 : 0, volume));
    }
  }

  /** Ends a recording or scoring: onRecordEnd and the score, unless it was cancelled. */
  private void finish(Job job, RecordSetting setting, File file, int rate, int channels) {
    recordJob = null;
    if (job.cancelled) {
      return;
    }
    toRecorder(OnRecorderListener::onRecordEnd);
    try {
      JSONObject score = new JSONObject();
      score.put("coreType", setting.getCoreType());
      score.put("request", setting.getRequest() == null ? JSONObject.NULL : new JSONObject(setting.getRequest()));
      score.put("audioPath", file.getAbsolutePath());
      score.put("duration", job.samples / channels * 1000 / rate);
      score.put("level", job.samples == 0 ? 0 : job.levelSum * 100 / (job.samples * 32768));
      toRecorder(l -> l.onScore(score.toString()));
    } catch (JSONException e) {
      startFailed("the request is not JSON: " + e.getMessage());
    }
  }

  private void startFailed(String reason) {
    toRecorder(l -> l.onStartRecordFail(reason));
  }

  private void toRecorder(Consumer<OnRecorderListener> event) {
    OnRecorderListener listener = recorderListener;
    if (listener != null) {
      event.accept(listener);
    }
  }

  private void toPlayer(Consumer<OnPlayerListener> event) {
    OnPlayerListener listener = playerListener;
    if (listener != null) {
      event.accept(listener);
    }
  }

  private static boolean readable(String path) {
    return path != null && new File(path).isFile() && new File(path).canRead();
  }

  /** Waits until the audio handled so far has had its time, as a device's audio calls do. */
  private static void waitUntil(long nanoTime) {
    long left = nanoTime - System.nanoTime();
    if (left > 0) {
      try {
        Thread.sleep(left / 1_000_000, (int) (left % 1_000_000));
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  private static byte[] wavHeader(int rate, long dataBytes) {
    ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
    header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (36 + dataBytes));
    header.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
    header.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2);
    header.putShort((short) 2).putShort((short) 16);
    header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) dataBytes);
    return header.array();
  }

  /** A 16-bit PCM WAV file: its format and where its samples are. */
  private static class Wav {
    File file;
    int rate;
    int channels;
    long dataOffset;
    long dataBytes;

    interface ChunkHandler {
      void take(byte[] buffer, int length);
    }

    /** The file's format, or null when it is missing or not a 16-bit PCM WAV file. */
    static Wav read(File file) {
      try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
        byte[] head = new byte[12];
        in.readFully(head);
        if (!new String(head, StandardCharsets.US_ASCII).matches("RIFF....WAVE")) {
          return null;
        }
        Wav wav = new Wav();
        wav.file = file;
        int format = 0;
        int bits = 0;
        byte[] chunk = new byte[16];
        while (in.getFilePointer() + 8 <= in.length() && wav.dataOffset == 0) {
          in.readFully(chunk, 0, 8);
          String id = new String(chunk, 0, 4, StandardCharsets.US_ASCII);
          long size = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN).getInt(4) & 0xffffffffL;
          long body = in.getFilePointer();
          if (id.equals("fmt ") && size >= 16) {
            in.readFully(chunk);
            ByteBuffer fmt = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN);
            format = fmt.getShort(0);
            wav.channels = fmt.getShort(2);
            wav.rate = fmt.getInt(4);
            bits = fmt.getShort(14);
          } else if (id.equals("data")) {
            wav.dataOffset = body;
            wav.dataBytes = Math.min(size, in.length() - body);
          }
          in.seek(body + size + (size & 1));
        }
        return format == 1 && bits == 16 && wav.channels > 0 && wav.rate > 0 && wav.dataOffset > 0 ? wav : null;
      } catch (IOException e) {
        return null;
      }
    }

    /** Hands the samples to handler 100 ms at a time, until they end or the job is stopped. */
    void forEachChunk(Job job, ChunkHandler handler) throws IOException {
      int frameBytes = channels * 2;
      byte[] buffer = new byte[Math.max(1, rate / 10) * frameBytes];
      try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
        in.seek(dataOffset);
        for (long left = dataBytes - dataBytes % frameBytes; left > 0 && !job.stopped; ) {
          int n = (int) Math.min(buffer.length, left);
          in.readFully(buffer, 0, n);
          left -= n;
          handler.take(buffer, n);
        }
      }
    }
  }
}
