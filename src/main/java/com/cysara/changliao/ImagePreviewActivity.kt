package com.cysara.changliao

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.viewpager2.widget.ViewPager2
import coil.Coil as ImageLoaders
import coil.request.ImageRequest
import androidx.appcompat.app.AppCompatActivity as ActivityContext
import app.ui.ChatListAdapter
import app.ui.ImageLoadCallback
import app.ui.ImagePreviewClickListener
import app.ui.ImagePreviewClickListener2

class ImagePreviewActivity : ActivityContext() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_preview)

        val urls = intent.getStringArrayListExtra("image_urls")
            ?.filter { !it.isBlank() }
            ?: emptyList()
        val imageUrl = if (urls.isNotEmpty()) urls else listOfNotNull(
            intent.getStringExtra("image_url").takeUnless { it.isNullOrBlank() }
        )
        if (imageUrl.isEmpty()) { finish(); return }
        val initialIndex = intent.getIntExtra(
            "image_index",
            ImagePreviewActivity.Companion.DEFAULT_INDEX
        )
            .coerceIn(0, imageUrl.lastIndex)

        val progress = findViewById<ProgressBar>(R.id.progressBar)
        findViewById<View>(R.id.backBtn).setOnClickListener(ImagePreviewClickListener(this,0))
        val pager = findViewById<ViewPager2?>(R.id.imagePager)
        val view = findViewById<ImageView?>(R.id.previewImage)
        findViewById<View>(R.id.btnDownload).setOnClickListener(ImagePreviewClickListener2(this,imageUrl,pager,initialIndex))
        if (pager != null) {
            view?.visibility = View.GONE; pager.visibility = View.VISIBLE
            pager.adapter = ChatListAdapter(this, progress, imageUrl)
            pager.setCurrentItem(initialIndex, false)
        } else if (view != null) {
            view.setOnClickListener(ImagePreviewClickListener(this,1))
            val imageUrl = imageUrl[initialIndex]
            val imageLoader = ImageLoaders.imageLoader(view.context)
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
