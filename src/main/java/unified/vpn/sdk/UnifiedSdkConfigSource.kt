package unified.vpn.sdk

/** Holds the SDK config that the app gives it; a null delegate spec means none. */
class UnifiedSdkConfigSource(
    private val eventBus: EventBus,
    @Volatile private var analyticsEnabled: Boolean,
    @Volatile private var trackerDelegate: ClassSpec<out SdkTrackerDelegate>?
) {

    fun isAnalyticsEnabled() = analyticsEnabled

    fun internalTrackerDelegate() = trackerDelegate

    /** Posts ConfigUpdatedEvent so that listeners read the new config. */
    fun update(analyticsEnabled: Boolean, trackerDelegate: ClassSpec<out SdkTrackerDelegate>?) {
        this.analyticsEnabled = analyticsEnabled
        this.trackerDelegate = trackerDelegate
        eventBus.post(ConfigUpdatedEvent())
    }
}
