package unified.vpn.sdk

import android.os.Bundle

/** Hands each event to the tracker registered under its key. */
class UcrTracker(private val trackers: Map<String, SdkTrackerDelegate>) {

    fun track(event: String, bundle: Bundle, trackerKey: String, callback: () -> Unit) {
        trackers[trackerKey]?.track(event, bundle)
        callback()
    }
}
