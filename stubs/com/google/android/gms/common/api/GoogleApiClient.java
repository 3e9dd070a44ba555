/*
 * Stand-in for Google Play services' GoogleApiClient, written for this project (Robolectric has no
 * Play services).
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A connection to Google Play services. connect() reports onConnected(null) in a later
 * main-thread message; disconnect() ends the location updates requested through this client.
 */
public class GoogleApiClient {

    /** Told when the client connects or its connection is suspended. */
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Object, Runnable> registrations = new LinkedHashMap<>();
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        connectionCallbacks = new ArrayList<>(builder.connectionCallbacks);
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        if (connected) {
            return;
        }
        connected = true;
        handler.post(() -> {
            if (!connected) {
                return;
            }
            for (ConnectionCallbacks callbacks : connectionCallbacks) {
                callbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        connected = false;
        for (Runnable unregister : new ArrayList<>(registrations.values())) {
            unregister.run();
        }
        registrations.clear();
    }

    /** Keeps a registration made through this client until disconnect (stand-in only). */
    public void addRegistration(Object key, Runnable unregister) {
        registrations.put(key, unregister);
    }

    /** Ends one registration now (stand-in only). */
    public void removeRegistration(Object key) {
        Runnable unregister = registrations.remove(key);
        if (unregister != null) {
            unregister.run();
        }
    }

    /** Builds a client. */
    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The API is ignored here; the real builder adds it.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
