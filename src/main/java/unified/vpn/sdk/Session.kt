/*
 * Data classes for a connected session: protocol and id, the IPs that connected, the chosen
 * location, partner credentials with their servers, and the client app.
 */
package unified.vpn.sdk

import java.io.Serializable

data class SessionInfo(
    val connectionStatus: ConnectionStatus,
    val sessionConfig: SessionConfig,
    val credentials: PartnerApiCredentials?,
    val clientInfo: ClientInfo
)

data class SessionConfig(val location: String)

data class ConnectionStatus(
    val protocol: String,
    val sessionId: String,
    val successInfo: List<ConnectionInfo>
)

data class ConnectionInfo(val ip: String)

data class PartnerApiCredentials(
    val clientIp: String?,
    val userCountry: String?,
    val servers: List<CredentialsServer>
)

data class CredentialsServer(val address: String, val country: String)

/**
 * Serializable because ConnectionTestEvent.toBundle casts every field to Serializable.
 */
data class ClientInfo(val appName: String) : Serializable
