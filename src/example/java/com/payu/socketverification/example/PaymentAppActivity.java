/*
 * Registers itself with the SocketHandler singleton as both activity and listener, builds the
 * payment from system properties, then creates the socket and starts its events in that order.
 * Every lifecycle callback is forwarded to the handler. The result and cancellation callbacks set
 * ended for ExampleRun to see.
 */
package com.payu.socketverification.example;

import android.app.Activity;
import android.os.Bundle;

import com.payu.socketverification.interfaces.PayUSocketEventListener;
import com.payu.socketverification.socket.SocketHandler;
import com.payu.socketverification.socket.SocketPaymentResponse;

/**
 * Plays the payment app's part: verifies one payment through the library and prints each callback.
 * Settings (system properties): example.url, example.ref, example.pushExpiry,
 * example.verificationInterval and example.pollInterval.
 */
public class PaymentAppActivity extends Activity implements PayUSocketEventListener {

    /**
     * Volatile because ExampleRun's loop reads it. errorReceived leaves it false, so an error
     * alone keeps the run waiting until its deadline.
     */
    public volatile boolean ended;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SocketHandler.getInstance().onActivityCreated(this, this);
        SocketPaymentResponse payment = new SocketPaymentResponse();
        payment.setPushServiceUrl(System.getProperty("example.url", "https://localhost:8443"));
        payment.setReferenceId(System.getProperty("example.ref", "pay-1"));
        payment.setSdkUpiPushExpiry(System.getProperty("example.pushExpiry", "30"));
        payment.setSdkUpiVerificationInterval(System.getProperty("example.verificationInterval", "5"));
        payment.setUpiServicePollInterval(System.getProperty("example.pollInterval", "5"));
        System.out.println("verifying payment " + payment.getReferenceId() + " at " + payment.getPushServiceUrl());
        SocketHandler.getInstance().createSocket(payment, this, this);
        // This must follow createSocket, because without a socket the handler reports error 1004.
        // The transaction id is "txn-" plus the reference id, e.g. "txn-pay-1", and the null view
        // keeps the library's own progress layout.
        SocketHandler.getInstance().startSocketEvents("merchant-key", "txn-" + payment.getReferenceId(), this, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SocketHandler.getInstance().onActivityResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SocketHandler.getInstance().onActivityPaused(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SocketHandler.getInstance().onActivityStopped(this);
    }

    @Override
    protected void onDestroy() {
        // Hands over before super.onDestroy. The handler then drops the listener, stops its timers
        // and disconnects, as SocketHandlerTest shows.
        SocketHandler.getInstance().onActivityDestroyed(this);
        super.onDestroy();
    }

    @Override
    public void getSocketResult(String successResponse, String failureResponse, String errorMsg, boolean isSuccessful) {
        // Prints errorMsg and failureResponse, the two arguments that carry the status and the
        // result body in SocketHandlerTest's Recorder.
        System.out.println("getSocketResult: " + errorMsg + " " + failureResponse);
        ended = true;
    }

    @Override
    public void errorReceived(int errorCode, String errorMsg) {
        System.out.println("errorReceived: " + errorCode + " " + errorMsg);
    }

    @Override
    public void transactionCancelled() {
        System.out.println("transactionCancelled");
        ended = true;
    }

    @Override
    public void onSocketCreated() {
        System.out.println("onSocketCreated");
    }
}
