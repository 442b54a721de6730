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
 * The phone's gallery, recorder, player and download manager, as a phone behaves: a file put into the media store is listed as
 * a picture or video; a recording writes a file of the time it ran
 * (BYTES_PER_SECOND of sound data), a file plays for the time its size gives, and a download is
 * fetched. Robolectric's own recorder writes nothing, its player knows no file and its download manager
 * only keeps the requests.
 */
@Implements(MediaRecorder.class)
public class PhoneMedia extends ShadowMediaRecorder {
  static final int BYTES_PER_SECOND = 4000;
  private long started;
  private static final java.util.List<ShadowMediaPlayer> players = new java.util.concurrent.CopyOnWriteArrayList<>();

  /** Every file plays to its end, in the time its size gives (at least a second). */
  public static void player() {
    players.clear();
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
        (int) Math.max(1000, new File(path(source)).length() * 1000 / BYTES_PER_SECOND), 0));
  }

  /** Whether a player is playing now (as from a phone's speaker, in real time). */
  public static boolean playing() {
    players.removeIf(p -> p.getState() == ShadowMediaPlayer.State.END);
    return players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED);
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

  /** The phone's download manager carries out each request the app hands it: the URL into its destination, then successful with its sizes. */
  public static boolean download(android.content.Context app) {
    android.app.DownloadManager dm = app.getSystemService(android.app.DownloadManager.class);
    boolean any = false;
    try (android.database.Cursor c = dm.query(new android.app.DownloadManager.Query())) {
      while (c.moveToNext()) {
        org.robolectric.shadows.ShadowDownloadManager.ShadowRequest r =
            org.robolectric.Shadows.shadowOf(org.robolectric.Shadows.shadowOf(dm).getRequest(c.getLong(c.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_ID))));
        if (r.getStatus() != 0 && r.getStatus() != android.app.DownloadManager.STATUS_PENDING) continue; // not new
        r.setStatus(android.app.DownloadManager.STATUS_RUNNING);
        File to = new File(r.getDestination().getPath());
        try (java.io.InputStream in = new java.net.URL(r.getUri().toString()).openStream()) {
          to.getParentFile().mkdirs();
          java.nio.file.Files.copy(in, to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
          r.setTotalSize(to.length());
          r.setBytesSoFar(to.length());
          r.setStatus(android.app.DownloadManager.STATUS_SUCCESSFUL);
        } catch (java.io.IOException e) {
          r.setStatus(android.app.DownloadManager.STATUS_FAILED);
        }
        any = true;
      }
    }
    return any;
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
