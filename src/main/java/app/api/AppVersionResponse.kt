/*
 * Holds getAppVersion's reply; every parameter has a default, so Kotlin adds a no-argument
 * constructor and Gson leaves absent fields at false or empty.
 */
package app.api

import com.google.gson.annotations.SerializedName

data class AppVersionResponse(
    @SerializedName("updateAvailable") val updateAvailable: Boolean = false,
    @SerializedName("version") val version: String = "",
    @SerializedName("downloadUrl") val downloadUrl: String = "",
    @SerializedName("notes") val notes: String = "",
    @SerializedName("forceUpdate") val forceUpdate: Boolean = false
)
