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
 * The phone's gallery, recorder and player, as a phone behaves: a file put into the media store is listed as
 * a picture or video; a recording writes a file of the time it ran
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

  /** Puts a file into the phone's media store, as a picture or a video the gallery holds. */
  public static android.net.Uri store(android.content.Context context, File file, boolean video) throws IOException {
    android.content.ContentResolver resolver = context.getContentResolver();
    android.content.ContentValues values = new android.content.ContentValues();
    values.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
    values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4"
        : java.net.URLConnection.guessContentTypeFromName(file.getName()));
    android.net.Uri uri = resolver.insert(video ? android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        : android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    try (java.io.OutputStream out = resolver.openOutputStream(uri)) { out.write(java.nio.file.Files.readAllBytes(file.toPath())); }
    values.clear(); // the columns a phone's media scanner fills in
    values.put(android.provider.MediaStore.Files.FileColumns.MEDIA_TYPE, video ? 3 : 1);
    values.put(android.provider.MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
    resolver.update(uri, values, null, null);
    return uri;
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
