/*
 * Measures latency to the VPN server once a connection comes up, and reports the result to
 * analytics. The init block registers with the event bus, which feeds VPN state changes and config
 * updates into this class. When the state is CONNECTED and analytics is enabled, session info is
 * fetched and test runs. test gathers the server IP, client IP, countries and latency into a
 * ConnectionTestEvent and hands it to the UCR tracker. The tracker's callback forwards the event
 * to the delegate that configure swaps in under the mutex.
 */
package unified.vpn.sdk

import android.os.Bundle
import android.text.TextUtils
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class InternalReporting(
    private val configSource: UnifiedSdkConfigSource,
    private val delegateFactory: TelemetryDelegateFactory,
    latencyCalculator: LatencyCalculator,
    private val ucrTracker: UcrTracker,
    testFrequency: InternalTestFrequency,
    gson: Gson,
    eventBus: EventBus,
    sessionProvider: SessionProvider,
    private val scope: CoroutineScope
) : BusListener {

    /**
     * Written and read only inside mutex.withLock; it stays null until the first configure
     * finishes.
     */
    @Volatile
    private var internalDelegate: SdkTrackerDelegate? = null
    /**
     * Holds the running test so that a call to test while it is active returns without starting
     * another.
     */
    private var testJob: Job? = null
    private val latencyCalculator = latencyCalculator
    private val testFrequency = testFrequency
    private val gson = gson
    private val mutex = Mutex()
    private val sessionProvider = sessionProvider

    interface SessionProvider {
        suspend fun provide(): SessionInfo
    }

    /**
     * Works in its own coroutine and reads the delegate under the lock. Events that arrive before
     * configure has set a delegate are logged and dropped.
     */
    private fun trackOnDelegate(eventName: String, bundle: Bundle) {
        scope.launch {
            val delegate = mutex.withLock { internalDelegate }
            if (delegate != null) {
                LOGGER.verbose("Has delegate. Insert")
                delegate.track(eventName, bundle)
            } else {
                LOGGER.verbose("No tracking delegate. Skip")
            }
        }
    }

    fun test(
        transport: String,
        sessionId: String,
        location: String,
        credentials: PartnerApiCredentials?,
        connectionStatus: ConnectionStatus,
        clientInfo: ClientInfo
    ) {
        // Test already in progress
        if (testJob?.isActive == true) {
            return
        }
        testJob = scope.launch {
            // The job counts as active during this 2000 ms wait, so repeated CONNECTED events in
            // that window start no second test.
            delay(TimeUnit.SECONDS.toMillis(2))
            val serverIp = getFirstServerIp(connectionStatus, credentials)
            // When the frequency policy declines this location and server pair, nothing is
            // reported and testCompleted is not called.
            if (!testFrequency.needTest(location, serverIp)) {
                return@launch
            }
            val clientIp = getClientIp(credentials)
            val clientCountry = getClientCountry(credentials)
            val destCountry = getDestCountry(credentials)
            val lat = latencyCalculator.calculate(serverIp)
            // An empty location marks the result as optimal, and the whole credentials object is
            // serialized to JSON.
            val event = ConnectionTestEvent.Builder()
                .setTransport(transport)
                .setSessionId(sessionId)
                .setClientIp(clientIp)
                .setClientCountry(clientCountry)
                .setDestCountry(destCountry)
                .setServerIp(serverIp)
                .setLat(lat)
                .setOptimal(location.isEmpty())
                .setTestName("node_ping")
                .setClientInfo(clientInfo)
                .setCountryCode(location)
                .setCredentials(gson.toJson(credentials))
                .build()
            reportTestComplete(location, serverIp, event)
        }
    }

    /**
     * Falls back to looking up the public IP when credentials are null or their clientIp is empty.
     */
    private fun getClientIp(credentials: PartnerApiCredentials?): String {
        val clientIp = credentials?.clientIp ?: ""
        return if (TextUtils.isEmpty(clientIp)) {
            AndroidExtensions.getPublicIP()
        } else {
            clientIp
        }
    }

    private fun getClientCountry(credentials: PartnerApiCredentials?): String {
        return credentials?.userCountry ?: ""
    }

    /**
     * Returns the country of the first server, or an empty string for null credentials or an empty
     * server list.
     */
    private fun getDestCountry(credentials: PartnerApiCredentials?): String {
        if (credentials != null) {
            for (server in credentials.servers) {
                return server.country
            }
        }
        return ""
    }

    /**
     * Tries the first successInfo IP, then the first credential server address, then an empty
     * string. For example, with no successInfo and servers [a, b], the result is a.address.
     */
    private fun getFirstServerIp(
        connectionStatus: ConnectionStatus,
        credentials: PartnerApiCredentials?
    ): String {
        for (info in connectionStatus.successInfo) {
            return info.ip
        }
        if (credentials != null) {
            for (server in credentials.servers) {
                return server.address
            }
        }
        return ""
    }

    private fun reportTestComplete(
        countryCode: String,
        ip: String,
        event: ConnectionTestEvent
    ) {
        val data = Bundle()
        data.putString("internal_extra_action", "node_ping")
        data.putString("internal_extra_data", gson.toJson(event))

        // The lambda passes the event bundle to the delegate when the tracker invokes it.
        ucrTracker.track("perf", data, TRACKER_KEY) {
            trackOnDelegate("node_ping", event.toBundle())
        }
        // Runs right after track returns, whatever the callback does.
        testFrequency.testCompleted(countryCode, ip)
    }

    override fun onReceiveEvent(event: Any) {
        if (event is VpnStateEvent) {
            scope.launch {
                reportOnVpnStateChanged(event)
            }
        } else if (event is ConfigUpdatedEvent) {
            scope.launch {
                configure()
            }
        }
    }

    /**
     * Reads the delegate config outside the lock, then swaps the delegate in under it. Each
     * ConfigUpdatedEvent replaces the previous delegate.
     */
    private suspend fun configure() {
        val trackerDelegate = configSource.internalTrackerDelegate()
        mutex.withLock {
            internalDelegate = delegateFactory.createDelegate(trackerDelegate)
        }
    }

    /**
     * Any state other than CONNECTED, or disabled analytics, ends here without running a test.
     */
    private suspend fun reportOnVpnStateChanged(stateEvent: VpnStateEvent) {
        if (VpnState.CONNECTED != stateEvent.vpnState) {
            return
        }
        if (!configSource.isAnalyticsEnabled()) {
            return
        }
        val sessionInfo = sessionProvider.provide()
        test(
            sessionInfo.connectionStatus.protocol,
            sessionInfo.connectionStatus.sessionId,
            sessionInfo.sessionConfig.location,
            sessionInfo.credentials,
            sessionInfo.connectionStatus,
            sessionInfo.clientInfo
        )
    }

    companion object {
        const val TRACKER_KEY = "internal"
        private val LOGGER = Logger.create("Telemetry")
    }

    /**
     * Because init comes after the property declarations, mutex and the other fields already exist
     * when bus events or configure use them.
     */
    init {
        eventBus.register(this)
        scope.launch {
            configure()
        }
    }
}
