/*
 * Gives a SimpleEvent the name "recents" and adds no parameters or state of its own.
 */
package app.analytics;

import events.SimpleEvent;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class VisibilityTracker extends SimpleEvent {
    /**
     * The Companion has no members; its public constructor only delegates to the private one.
     */
    public static final Companion Companion = new Companion(null);

    @Override // events.SimpleEvent
    public String eventName() {
        return "recents";
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultMarker) {
            this();
        }
    }
}
