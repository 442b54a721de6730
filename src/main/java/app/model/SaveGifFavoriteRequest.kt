/*
 * Carries a media URL and a file name, which defaults to animation.gif.
 */
package app.model

data class SaveGifFavoriteRequest(val mediaUrl: String, val fileName: String = "animation.gif")
