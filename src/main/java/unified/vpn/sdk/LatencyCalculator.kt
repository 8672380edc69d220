/*
 * Times a reachability probe with a 3000 ms timeout. The clock starts before name lookup, so
 * lookup time counts, and nanoseconds are truncated: 2_700_000 ns gives 2.
 */
package unified.vpn.sdk

import java.io.IOException
import java.net.InetAddress

class LatencyCalculator {

    /** Milliseconds to reach the address, or -1 with no answer. */
    fun calculate(ip: String): Int {
        val start = System.nanoTime()
        return try {
            if (InetAddress.getByName(ip).isReachable(3000)) {
                ((System.nanoTime() - start) / 1_000_000).toInt()
            } else {
                -1
            }
        } catch (e: IOException) {
            -1
        }
    }
}
