/*
 * Immutable communication settings value; migrationTarget may be null, and iceServers defaults to
 * an empty list when omitted.
 */
package app.model

data class CommunicationCapabilities(
    val apiVersion: String,
    val activeProvider: String,
    val migrationTarget: String?,
    val clientContract: String,
    val realtimeTransport: String,
    val realtimePath: String,
    val rocketChatManagedByGateway: Boolean,
    val iceServers: List<IceServerConfig> = emptyList()
)
