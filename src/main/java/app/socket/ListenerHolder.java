/*
 * Enum singleton holding the shared listener that polling errors and cancellation report to.
 */
package app.socket;

import com.payu.socketverification.interfaces.PayUSocketEventListener;

public enum ListenerHolder {

    SINGLETON;

    public PayUSocketEventListener listener;

    ListenerHolder() {
    }
}
