/*
 * Records one connection test result and turns it into a Bundle for tracker delegates. The Builder
 * fills a single instance, and toBundle reads the class's own declared fields by reflection, so
 * any field added here is sent under its own name.
 */
package unified.vpn.sdk

import android.os.Bundle
import java.io.Serializable

class ConnectionTestEvent private constructor() {
    var transport = ""
    var sessionId = ""
    var clientIp = ""
    var clientCountry = ""
    var destCountry = ""
    var serverIp = ""
    var lat = 0
    var optimal = false
    var testName = ""
    var clientInfo: ClientInfo? = null
    var countryCode = ""
    var credentials = ""

    /** Puts each field under its own name. */
    fun toBundle() = Bundle().apply {
        // Each field value must be Serializable or null, or the cast throws ClassCastException.
        // Int and Boolean go in boxed, so getInt can read lat back.
        for (field in ConnectionTestEvent::class.java.declaredFields) {
            putSerializable(field.name, field.get(this@ConnectionTestEvent) as Serializable?)
        }
    }

    class Builder {
        private val event = ConnectionTestEvent()

        fun setTransport(transport: String) = apply { event.transport = transport }
        fun setSessionId(sessionId: String) = apply { event.sessionId = sessionId }
        fun setClientIp(clientIp: String) = apply { event.clientIp = clientIp }
        fun setClientCountry(clientCountry: String) = apply { event.clientCountry = clientCountry }
        fun setDestCountry(destCountry: String) = apply { event.destCountry = destCountry }
        fun setServerIp(serverIp: String) = apply { event.serverIp = serverIp }
        fun setLat(lat: Int) = apply { event.lat = lat }
        fun setOptimal(optimal: Boolean) = apply { event.optimal = optimal }
        fun setTestName(testName: String) = apply { event.testName = testName }
        fun setClientInfo(clientInfo: ClientInfo) = apply { event.clientInfo = clientInfo }
        fun setCountryCode(countryCode: String) = apply { event.countryCode = countryCode }
        fun setCredentials(credentials: String) = apply { event.credentials = credentials }
        /**
         * Returns the same instance on every call, so setters called later change events already
         * built.
         */
        fun build() = event
    }
}
