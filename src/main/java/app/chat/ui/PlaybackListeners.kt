package app.chat.ui

import android.media.MediaPlayer
import android.widget.Toast

/** A voice message is ready: play it and show the pause mark. */
class PlaybackPreparedListener(private val holder: MessageViewHolder) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer) {
        // A holder rebound meanwhile has released or replaced its player.
        if (holder.mediaPlayer !== mp) return
        holder.isPreparing = false
        holder.playbackActive = true
        holder.durationText.text = "⏸"
        mp.start()
    }
}

/** The voice message ended: free the player and show the play mark again. */
class PlaybackCompletionListener(private val holder: MessageViewHolder) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer) {
        if (holder.mediaPlayer !== mp) return
        holder.releasePlayer()
        holder.durationText.text = "▶"
    }
}

/** The voice file could not be played. */
class PlaybackErrorListener(private val holder: MessageViewHolder) : MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        holder.releasePlayer()
        holder.durationText.text = "▶"
        Toast.makeText(holder.itemView.context, "语音播放失败", Toast.LENGTH_SHORT).show()
        return true
    }
}
