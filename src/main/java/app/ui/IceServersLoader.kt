/*
 * Returns the ICE servers from the fetched capabilities, or an empty list when the fetch fails or
 * lists none.
 */
package app.ui

import app.model.IceServerConfig
import com.cysara.changliao.IncomingCallActivity

class IceServersLoader(private val activity: IncomingCallActivity) {
    suspend operator fun invoke(): List<IceServerConfig> = activity.repository.fetchCapabilities().getOrNull()?.iceServers ?: emptyList()
}
