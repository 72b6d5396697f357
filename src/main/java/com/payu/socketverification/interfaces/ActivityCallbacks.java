/*
 * Lifecycle hooks that an activity forwards to a socket handler. The created hook also supplies
 * the listener for socket events.
 */
package com.payu.socketverification.interfaces;

import android.app.Activity;

public interface ActivityCallbacks {

    void onActivityResume(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivityCreated(Activity activity, PayUSocketEventListener payUSocketEventListener);

    void onActivityDestroyed(Activity activity);
}
