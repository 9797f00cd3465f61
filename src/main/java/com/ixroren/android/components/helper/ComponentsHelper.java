/*
 * A single shared instance holds the host activity in a weak reference, and each call to init
 * replaces the one held before.
 */
package com.ixroren.android.components.helper;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Keeps the activity that hosts the app's components, set once when the start screen is created.
 * Only a weak reference is held, so the activity can still be released.
 */
public class ComponentsHelper {
    public static final ComponentsHelper instance = new ComponentsHelper();

    private WeakReference<Activity> hostActivity;

    private ComponentsHelper() {
    }

    public void init(Activity activity) {
        // Nothing of the previous activity is kept, and the new one can still be collected, after
        // which the reference yields null.
        hostActivity = new WeakReference<>(activity);
    }
}
