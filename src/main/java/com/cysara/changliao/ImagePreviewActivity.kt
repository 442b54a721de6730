/*
 * Shows one or more images full screen. It takes the non-blank URLs from the "image_urls" extra,
 * falls back to the single "image_url" extra, and closes the screen if neither yields a URL. When
 * the layout has a ViewPager2, ChatListAdapter pages through all the URLs starting at the clamped
 * index. Otherwise the one URL at that index is loaded into previewImage through Coil, with a
 * listener that holds the progress bar.
 */
package com.cysara.changliao

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.viewpager2.widget.ViewPager2
import coil.Coil
import coil.request.ImageRequest
import androidx.appcompat.app.AppCompatActivity
import app.ui.ChatListAdapter
import app.ui.ImageLoadCallback
import app.ui.ImagePreviewClickListener
import app.ui.SaveImageClickListener

class ImagePreviewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_preview)

        val urls = intent.getStringArrayListExtra("image_urls")
            ?.filter { !it.isBlank() }
            ?: emptyList()
        // The single-URL extra is read only when the list extra is missing or holds nothing but
        // blanks.
        val imageUrls = if (urls.isNotEmpty()) urls else listOfNotNull(
            intent.getStringExtra("image_url").takeUnless { it.isNullOrBlank() }
        )
        if (imageUrls.isEmpty()) { finish(); return }
        // Clamped so that, for example, index 5 with three URLs becomes 2 and a negative index
        // becomes 0; lastIndex is valid here because an empty list has already returned.
        val initialIndex = intent.getIntExtra(
            "image_index",
            DEFAULT_INDEX
        )
            .coerceIn(0, imageUrls.lastIndex)

        val progress = findViewById<ProgressBar>(R.id.progressBar)
        findViewById<View>(R.id.backBtn).setOnClickListener(ImagePreviewClickListener(this,0))
        // Both lookups are nullable, so a layout that has neither view loads nothing, although the
        // download button is still wired.
        val pager = findViewById<ViewPager2?>(R.id.imagePager)
        val view = findViewById<ImageView?>(R.id.previewImage)
        findViewById<View>(R.id.btnDownload).setOnClickListener(SaveImageClickListener(this,imageUrls,pager,initialIndex))
        if (pager != null) {
            view?.visibility = View.GONE; pager.visibility = View.VISIBLE
            pager.adapter = ChatListAdapter(this, progress, imageUrls)
            // Passing false jumps straight to the starting page without a scroll animation.
            pager.setCurrentItem(initialIndex, false)
        } else if (view != null) {
            view.setOnClickListener(ImagePreviewClickListener(this,1))
            val imageUrl = imageUrls[initialIndex]
            val imageLoader = Coil.imageLoader(view.context)
            val builder = ImageRequest.Builder(view.context)
            builder.data(imageUrl)
            builder.target(view)
            builder.listener(ImageLoadCallback(progress,this,progress,1))
            imageLoader.enqueue(builder.build())
        }
    }


    companion object {
        const val DEFAULT_INDEX = 0
    }
}
