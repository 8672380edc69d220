/*
 * Receives a named event with its Bundle; being a fun interface, it can be written as a lambda.
 */
package unified.vpn.sdk

import android.os.Bundle

fun interface SdkTrackerDelegate {
    fun track(eventName: String, bundle: Bundle)
}
