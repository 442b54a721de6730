package com.cysara.changliao.start;

import android.media.MediaRecorder;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The phone's recorder and player, as a phone behaves: a recording writes a file of the time it ran
 * (BYTES_PER_SECOND of sound data), and a file plays for the time its size gives. Robolectric's own
 * recorder writes nothing and its player knows no file.
 */
@Implements(MediaRecorder.class)
public class PhoneMedia extends ShadowMediaRecorder {
  static final int BYTES_PER_SECOND = 4000;
  private long started;

  /** Every file plays to its end, in the time its size gives (at least a second). */
  public static void player() {
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
        (int) Math.max(1000, new File(path(source)).length() * 1000 / BYTES_PER_SECOND), 0));
  }

  private static String path(org.robolectric.shadows.util.DataSource source) {
    try {
      java.lang.reflect.Field f = org.robolectric.shadows.util.DataSource.class.getDeclaredField("dataSource");
      f.setAccessible(true);
      return String.valueOf(f.get(source));
    } catch (ReflectiveOperationException e) {
      return "";
    }
  }

  @Override
  @Implementation
  protected void start() {
    super.start();
    started = System.currentTimeMillis();
  }

  @Override
  @Implementation
  protected void stop() {
    super.stop();
    String path = getOutputPath();
    if (path == null) return;
    try (FileOutputStream out = new FileOutputStream(path)) {
      byte[] sound = new byte[(int) ((System.currentTimeMillis() - started) * BYTES_PER_SECOND / 1000)];
      for (int i = 0; i < sound.length; i++) sound[i] = (byte) (64 * Math.sin(i / 8.0));
      out.write(sound);
    } catch (IOException e) {
      throw new IllegalStateException("the recorder cannot write " + path, e);
    }
  }
}
