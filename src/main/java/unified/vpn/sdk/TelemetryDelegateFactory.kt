/*
 * Builds an optional SdkTrackerDelegate from a ClassSpec: a null spec yields null, otherwise
 * ClassInflator is tried first, and if it throws, the named class is built through its public
 * Context constructor. Any failure is logged and becomes a null result instead of propagating.
 */
package unified.vpn.sdk

import android.content.Context

class TelemetryDelegateFactory(private val context: Context) {

    fun createDelegate(
        delegateClz: ClassSpec<out SdkTrackerDelegate?>?
    ): SdkTrackerDelegate? = try {
        if (delegateClz != null) {
            try {
                LOGGER.verbose("Created tracker delegate")
                ClassInflator
                    .getInstance()
                    .inflateClass(delegateClz)
            } catch (t: Throwable) {
                // Fall back to constructing the delegate reflectively with a Context argument
                val clz = Class.forName(delegateClz.type)
                // This check keeps the cast below valid; a non-matching class throws, and the
                // outer catch turns that into null.
                if (SdkTrackerDelegate::class.java.isAssignableFrom(clz)) {
                    // Throws NoSuchMethodException when no public (Context) constructor exists,
                    // which also ends in null.
                    val constructor = clz.getConstructor(Context::class.java)
                    LOGGER.verbose("Created tracker delegate")
                    constructor.newInstance(context) as SdkTrackerDelegate
                } else {
                    throw IllegalArgumentException(
                        "Class " + delegateClz.type +
                                " does not implement SdkTrackerDelegate"
                    )
                }
            }
        } else {
            LOGGER.verbose("Set tracker delegate to null")
            null
        }
    } catch (t: Throwable) {
        LOGGER.error(t, "Failed to create delegate")
        null
    }

    companion object {

        private val LOGGER = Logger.create("Telemetry")
    }
}
