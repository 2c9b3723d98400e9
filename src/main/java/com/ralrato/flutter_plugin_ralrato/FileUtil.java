/*
 * Copies a bundled asset out of the app's assets into the external files directory so it can be
 * read by file path. Any failure is logged and becomes a null result.
 */
package com.ralrato.flutter_plugin_ralrato;

import android.content.Context;
import android.util.Log;

import com.ralrato.util.AiUtil;

import java.io.File;
import java.io.InputStream;

class FileUtil {
  /**
   * Copies the asset dir/res into a file named res in the external files directory, where the
   * provision file goes too, and returns it. Returns null when the asset is missing or the copy
   * fails, so that the caller can try another folder.
   */
  static File copyRes(Context context, String dir, String res) {
    // The try-with-resources closes the asset stream on both the success path and the failure
    // path.
    try (InputStream is = context.getAssets().open(dir + "/" + res)) {
      File out = new File(AiUtil.externalFilesDir(context), res);
      AiUtil.writeToFile(out, is);
      return out;
    } catch (Exception e) {
      Log.w("flutter_ralrato_plugin", "no copy of " + dir + "/" + res, e);
      return null;
    }
  }
}
