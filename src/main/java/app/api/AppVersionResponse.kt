package app.api

import com.google.gson.annotations.SerializedName as JsonName

data class AppVersionResponse(
    @JsonName("updateAvailable") val updateAvailable: Boolean = false,
    @JsonName("version") val version: String = "",
    @JsonName("downloadUrl") val downloadUrl: String = "",
    @JsonName("notes") val notes: String = "",
    @JsonName("forceUpdate") val forceUpdate: Boolean = false
)
