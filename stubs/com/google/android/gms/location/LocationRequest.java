/*
 * Stand-in for Google Play services' LocationRequest, written for this project (Robolectric has no
 * Play services).
 */
package com.google.android.gms.location;

/**
 * How often and how exactly positions are wanted. Only the interval is used: it is passed on to
 * the GPS provider as the minimum time between updates.
 */
public final class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = Priority.PRIORITY_BALANCED_POWER_ACCURACY;

    /**
     * Priority, minimum update interval and duration are stored but never read here. The real
     * request applies them.
     */
    private int priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY;
    private long intervalMillis = 3600000L;
    private long minUpdateIntervalMillis = -1L;
    private long durationMillis = Long.MAX_VALUE;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        intervalMillis = millis;
        return this;
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }

    /** Builds a request for updates every intervalMillis. */
    public static final class Builder {
        private final LocationRequest request = new LocationRequest();

        public Builder(long intervalMillis) {
            request.intervalMillis = intervalMillis;
        }

        public Builder setPriority(int priority) {
            request.priority = priority;
            return this;
        }

        public Builder setDurationMillis(long durationMillis) {
            request.durationMillis = durationMillis;
            return this;
        }

        public Builder setMinUpdateIntervalMillis(long minUpdateIntervalMillis) {
            request.minUpdateIntervalMillis = minUpdateIntervalMillis;
            return this;
        }

        public LocationRequest build() {
            LocationRequest copy = new LocationRequest();
            copy.priority = request.priority;
            copy.intervalMillis = request.intervalMillis;
            copy.minUpdateIntervalMillis = request.minUpdateIntervalMillis;
            copy.durationMillis = request.durationMillis;
            return copy;
        }
    }
}
