/*
 * Returns the region list as a JSONArray, from a cached file if present, otherwise downloaded with
 * 15-second timeouts and then cached; RegionDataLoader only forwards to this function.
 */
package app.ui

import com.cysara.changliao.BuildConfig
import com.cysara.changliao.PointsAddressEditActivity
import java.io.File
import java.net.URL
import org.json.JSONArray

suspend fun loadRegionData(activity: PointsAddressEditActivity): JSONArray {
    val cacheFile = File(activity.filesDir, "points_regions.json")
    // An existing cache is used as is and never refreshed here.
    if (cacheFile.exists()) return JSONArray(cacheFile.readText())
    val url = URL(BuildConfig.REGIONS_URL)
    val connection = url.openConnection()
    connection.connectTimeout = 15000
    connection.readTimeout = 15000
    val text = connection.inputStream.bufferedReader().use { it.readText() }
    // Parse once so that invalid data is never cached
    JSONArray(text)
    cacheFile.writeText(text)
    return JSONArray(text)
}

class RegionDataLoader(private val activity: PointsAddressEditActivity) {
    suspend fun run(): JSONArray = loadRegionData(activity)
}
