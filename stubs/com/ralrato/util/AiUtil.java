// Stand-in for the speech-evaluation SDK, which can't be had here: its file helpers.
package com.ralrato.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AiUtil {
  /** The app's external files folder, or its files folder where there is none. */
  public static File externalFilesDir(Context context) {
    File dir = context.getExternalFilesDir(null);
    return dir != null ? dir : context.getFilesDir();
  }

  /** Writes all of in to file, replacing what it held. */
  public static void writeToFile(File file, InputStream in) throws IOException {
    try (OutputStream out = new FileOutputStream(file)) {
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0; ) {
        out.write(buffer, 0, n);
      }
    }
  }
}
