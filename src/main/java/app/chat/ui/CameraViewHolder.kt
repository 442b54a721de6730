/*
 * Holds MediaAdapter's camera tile and its CameraX PreviewView, which onBindViewHolder passes to
 * bindCameraPreview.
 */
package app.chat.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

import androidx.camera.view.PreviewView

import com.cysara.changliao.R

class CameraViewHolder(val adapter: MediaAdapter, itemView: View) : RecyclerView.ViewHolder(itemView) {
    val previewView: PreviewView = itemView.findViewById(R.id.cameraPreview)
}
