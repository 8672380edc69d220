/*
 * Tests internal reporting under Robolectric through the bus alone. start builds the reporter on
 * the TestScope, post sends a state and drains launched coroutines, and the results are read from
 * two places: "perf" bundles given to the UcrTracker entry, and the node_ping events that
 * RecordingDelegate collects into a shared static list.
 */
package unified.vpn.sdk

import android.content.Context
import android.os.Bundle
import com.google.gson.Gson
import com.google.gson.JsonParser
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

open class RecordingDelegate : SdkTrackerDelegate {
    override fun track(eventName: String, bundle: Bundle) {
        // Stores the instance too, so tests can tell which delegate class got each event.
        received.add(Triple(this, eventName, bundle))
    }

    companion object {
        val received = mutableListOf<Triple<SdkTrackerDelegate, String, Bundle>>()
    }
}

/**
 * Has only a Context constructor. The factory is expected to build it with the application
 * context.
 */
class ContextDelegate(context: Context) : RecordingDelegate()

class NotADelegate

@RunWith(RobolectricTestRunner::class)
class TelemetryTest {
    private val lookup = PublicIpServer()
    private val bus = EventBus()
    private val config = UnifiedSdkConfigSource(bus, true, ClassSpec(RecordingDelegate::class.java.name))
    private val perf = mutableListOf<Bundle>()
    /**
     * Cleared here because the list is static and JUnit makes a new instance for each test.
     */
    private val received = RecordingDelegate.received.apply { clear() }
    private var session = session("127.0.0.4", "DE", "127.0.0.9")

    /**
     * A null successIp gives an empty successInfo list, so the fallback paths can be tested.
     */
    private fun session(successIp: String?, location: String, clientIp: String?) = SessionInfo(
        ConnectionStatus("wireguard", "s1", listOfNotNull(successIp?.let { ConnectionInfo(it) })),
        SessionConfig(location),
        PartnerApiCredentials(clientIp, "FR", listOf(CredentialsServer("127.0.0.2", "NL"), CredentialsServer("127.0.0.3", "US"))),
        ClientInfo("app")
    )

    @After
    fun tearDown() = lookup.close()

    private fun TestScope.start() {
        AndroidExtensions.publicIpUrl = lookup.url
        // Keeps only "perf" events. Delegate events arrive through RecordingDelegate instead.
        val tracker = SdkTrackerDelegate { name, bundle -> if (name == "perf") perf.add(bundle) }
        InternalReporting(
            config, TelemetryDelegateFactory(RuntimeEnvironment.getApplication()), LatencyCalculator(),
            UcrTracker(mapOf(InternalReporting.TRACKER_KEY to tracker)), InternalTestFrequency(3_600_000),
            Gson(), bus,
            object : InternalReporting.SessionProvider {
                override suspend fun provide() = session
            },
            this
        )
    }

    private fun TestScope.post(event: Any = VpnStateEvent(VpnState.CONNECTED)) {
        bus.post(event)
        // Without this, coroutines launched on the TestScope would not have run before the
        // asserts.
        advanceUntilIdle()
    }

    private fun lastJson() = JsonParser.parseString(perf.last().getString("internal_extra_data")).asJsonObject

    @Test
    fun connectedVpnReportsNodePing() = runTest {
        start()
        post()
        assertEquals("node_ping", perf.single().getString("internal_extra_action"))
        val json = lastJson()
        val (_, name, bundle) = received.single()
        assertEquals("node_ping", name)
        // clientCountry comes from userCountry, countryCode from the location, and destCountry,
        // NL, from the first credentials server, even though serverIp is the connected IP.
        val expected = mapOf(
            "transport" to "wireguard", "sessionId" to "s1", "clientIp" to "127.0.0.9",
            "clientCountry" to "FR", "destCountry" to "NL", "serverIp" to "127.0.0.4", "countryCode" to "DE"
        )
        for ((key, value) in expected) {
            assertEquals(value, json[key].asString)
            assertEquals(value, bundle.getString(key))
        }
        // The loopback address answers, so a failed probe, -1, would fail this.
        assertTrue(json["lat"].asInt >= 0)
        assertEquals(json["lat"].asInt, bundle.getInt("lat"))
        assertEquals(false, json["optimal"].asBoolean)
    }

    @Test
    fun otherStatesAndAnalyticsOffReportNothing() = runTest {
        start()
        post(VpnStateEvent(VpnState.IDLE))
        // Also posts ConfigUpdatedEvent. Analytics off must stop the CONNECTED report that
        // follows.
        config.update(false, ClassSpec(RecordingDelegate::class.java.name))
        post()
        assertTrue(perf.isEmpty() && received.isEmpty())
    }

    @Test
    fun sameLocationAndIpIsTestedOncePerInterval() = runTest {
        start()
        post()
        // Same location and IP within the one-hour interval, so this is skipped.
        post()
        assertEquals(1, perf.size)
        session = session("127.0.0.5", "DE", "127.0.0.9")
        post()
        assertEquals(2, perf.size)
    }

    @Test
    fun missingValuesFallBack() = runTest {
        session = session(null, "", null)
        start()
        post()
        val json = lastJson()
        assertEquals(listOf("127.0.0.1", "127.0.0.2", "true"), listOf("clientIp", "serverIp", "optimal").map { json[it].asString })
    }

    @Test
    fun newDelegateClassTakesTheNextNodePing() = runTest {
        start()
        post()
        config.update(true, ClassSpec(ContextDelegate::class.java.name))
        // Changed so the frequency check doesn't skip the second ping.
        session = session("127.0.0.5", "DE", "127.0.0.9")
        post()
        assertEquals(listOf(RecordingDelegate::class, ContextDelegate::class), received.map { it.first::class })
    }

    @Test
    fun factoryMakesOnlyLoadableDelegates() {
        val factory = TelemetryDelegateFactory(RuntimeEnvironment.getApplication())
        val names = listOf(RecordingDelegate::class.java.name, ContextDelegate::class.java.name, NotADelegate::class.java.name, "Missing")
        // Expects null both for a class that doesn't implement SdkTrackerDelegate and for a name
        // that can't be loaded.
        val made = names.map { factory.createDelegate(ClassSpec(it))?.javaClass }
        assertEquals(listOf(RecordingDelegate::class.java, ContextDelegate::class.java, null, null), made)
        assertNull(factory.createDelegate(null))
    }
}
