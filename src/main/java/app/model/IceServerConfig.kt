/*
 * Holds server URLs plus an optional username and credential; every field has a default.
 */
package app.model

data class IceServerConfig(
    val urls: List<String> = emptyList(),
    val username: String? = null,
    val credential: String? = null
)
