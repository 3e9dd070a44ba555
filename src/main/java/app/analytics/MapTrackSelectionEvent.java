/*
 * Sends the "map_track_selection" event through the shared Analytics instance. Its parameters are
 * built on demand by RouteSelectionSupplier.
 */
package app.analytics;

import events.TrackedEvent;

import kotlin.jvm.internal.DefaultConstructorMarker;

import tracking.Analytics;

public final class MapTrackSelectionEvent extends TrackedEvent {
    public static final Companion Companion = new Companion(null);

    @Override
    // events.TrackedEvent
    public String eventName() {
        return "map_track_selection";
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultMarker) {
            this();
        }
    }

    /**
     * No counters are kept, so each call sends only the event key and the route.
     */
    public final void trackSelection(final String route) {
        Analytics.getInstance().trackEvent(eventName(), new RouteSelectionSupplier(route));
    }
}
