/*
 * Grabs the sync frame nearest 0.1 seconds into the video, scaled to fit within 480 by 480 pixels.
 */
package app.ui;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

public abstract class VideoFrameExtractor {
    public static Bitmap extractFrame(MediaMetadataRetriever mediaMetadataRetriever) {
        return mediaMetadataRetriever.getScaledFrameAtTime(100000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 480, 480);
    }
}
