/*
 * Stand-in for the analytics library com.google.firebase.analytics, written for this project (the
 * library itself is not served here). Only the members the app calls, plus getLoggedEvents for
 * tests.
 *
 * Sends nothing anywhere: logged events are kept in memory, in order, by the one instance of the
 * process; getLoggedEvents returns them.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

    /** Names of predefined events. */
    public static class Event {
        public static final String LOGIN = "login";
    }

    private static FirebaseAnalytics instance;

    private final List<Pair<String, Bundle>> events = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** Records the event with a copy of its parameters (null when it has none). */
    public synchronized void logEvent(String name, Bundle params) {
        // Keeps any name and parameters as given, while the library drops events whose names break
        // its naming rules.
        events.add(new Pair<>(name, params != null ? new Bundle(params) : null));
    }

    /** The events logged so far, oldest first: (name, parameters or null). */
    public synchronized List<Pair<String, Bundle>> getLoggedEvents() {
        return new ArrayList<>(events);
    }
}
