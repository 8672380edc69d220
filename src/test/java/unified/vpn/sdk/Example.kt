/*
 * Runs internal reporting once, end to end, under Robolectric and prints what the delegates
 * receive. The public IP URL is pointed at a local server, a CONNECTED state is posted on the bus,
 * and the test waits on a latch that the delegate counts down.
 */
package unified.vpn.sdk

import android.os.Bundle
import com.google.gson.Gson
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Built by class name from the config, so it needs a constructor without arguments. The same class
 * is also the UcrTracker entry.
 */
class PrintingDelegate : SdkTrackerDelegate {
    override fun track(eventName: String, bundle: Bundle) {
        println("$eventName: ${bundle.keySet().associateWith { bundle.get(it) }}")
        Example.done.countDown()
    }
}

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val lookup = PublicIpServer()
        // Set before reporting starts, so that the public IP lookup reaches the local server.
        AndroidExtensions.publicIpUrl = lookup.url
        val bus = EventBus()
        val session = SessionInfo(
            ConnectionStatus("wireguard", "session-1", listOf(ConnectionInfo("127.0.0.2"))),
            SessionConfig("DE"),
            PartnerApiCredentials(
                null, "FR", listOf(CredentialsServer("127.0.0.2", "DE"), CredentialsServer("127.0.0.3", "NL"))
            ),
            ClientInfo("example-app")
        )
        // Works only through the bus it is given: nothing is called on it after construction.
        InternalReporting(
            UnifiedSdkConfigSource(bus, true, ClassSpec(PrintingDelegate::class.java.name)),
            TelemetryDelegateFactory(RuntimeEnvironment.getApplication()),
            LatencyCalculator(),
            UcrTracker(mapOf(InternalReporting.TRACKER_KEY to PrintingDelegate())),
            InternalTestFrequency(TimeUnit.HOURS.toMillis(1)),
            Gson(),
            bus,
            object : InternalReporting.SessionProvider {
                override suspend fun provide() = session
            },
            CoroutineScope(Dispatchers.IO)
        )
        bus.post(VpnStateEvent(VpnState.CONNECTED))
        // Two countdowns are expected, one from the UcrTracker entry and one from the delegate
        // made from the class name. The wait is bounded because the work runs on Dispatchers.IO,
        // not on the test thread.
        done.await(10, TimeUnit.SECONDS)
        lookup.close()
    }

    companion object {
        /**
         * Static, so it counts across every PrintingDelegate instance and is spent after a single
         * run.
         */
        val done = CountDownLatch(2)
    }
}
