/*
 * Hands each posted object, on the posting thread and in registration order, to every listener.
 * Listeners are never removed.
 */
package unified.vpn.sdk

import java.util.concurrent.CopyOnWriteArrayList

interface BusListener {
    fun onReceiveEvent(event: Any)
}

enum class VpnState { IDLE, CONNECTED }

class VpnStateEvent(val vpnState: VpnState)

class ConfigUpdatedEvent

class EventBus {
    private val listeners = CopyOnWriteArrayList<BusListener>()

    fun register(listener: BusListener) {
        listeners.add(listener)
    }

    fun post(event: Any) {
        for (listener in listeners) {
            listener.onReceiveEvent(event)
        }
    }
}
