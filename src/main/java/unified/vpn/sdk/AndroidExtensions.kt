package unified.vpn.sdk

import java.io.IOException
import java.net.URL

object AndroidExtensions {

    @Volatile
    var publicIpUrl = "https://api.ipify.org"

    /** Reads the address as text from publicIpUrl; "" when that fails. */
    fun getPublicIP(): String = try {
        URL(publicIpUrl).readText().trim()
    } catch (e: IOException) {
        ""
    }
}
