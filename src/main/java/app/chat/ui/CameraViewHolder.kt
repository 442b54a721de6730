package app.chat.ui

import android.view.View

import androidx.camera.view.PreviewView

import app.chat.R

/**
 * Holder for position 0, the camera tile. previewView is looked up once per inflated view.
 */
class CameraViewHolder(val adapter: MediaAdapter, itemView: View) : app.scroll.Y_2(itemView) {
    val previewView: PreviewView = itemView.findViewById(R.id.cameraPreview)
}
