package app.image

import android.content.Context
import coil.Coil
import coil.ImageLoader

/**
 * The app's one image loader (the one ImApp builds as coil's ImageLoaderFactory), under the names
 * the screens ask for it by.
 */
object ImageLoaders {
    @JvmStatic
    fun imageLoader(context: Context): ImageLoader = Coil.imageLoader(context)

    @JvmStatic
    fun get(context: Context): ImageLoader = imageLoader(context)

    @JvmStatic
    fun getLoaderFor(context: Context): ImageLoader = imageLoader(context)
}
