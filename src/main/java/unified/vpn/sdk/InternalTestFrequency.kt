/*
 * Records when each location and IP pair was last tested and allows another test once intervalMs
 * has passed: with 3_600_000, a pair recorded at t is due again from t + 3_600_000.
 */
package unified.vpn.sdk

import java.util.concurrent.ConcurrentHashMap

class InternalTestFrequency(private val intervalMs: Long) {
    private val completed = ConcurrentHashMap<Pair<String, String>, Long>()

    fun needTest(location: String, ip: String): Boolean {
        val last = completed[location to ip] ?: return true
        return System.currentTimeMillis() - last >= intervalMs
    }

    fun testCompleted(location: String, ip: String) {
        completed[location to ip] = System.currentTimeMillis()
    }
}
