/*
 * Provides the process-wide entry point for tracking a UPI payment result over a socket.io
 * connection. createSocket builds a socket for the payment's push URL and stores the activity, the
 * payment response and the listener. startSocketEvents must follow: it hands that socket and the
 * parsed timeouts to the UpiSocketManager singleton, registers the connection handlers, connects
 * and shows progress. The listener is kept in ListenerHolder.SINGLETON, which is shared state that
 * each entry method overwrites. The lifecycle callbacks dismiss the progress dialog. On destroy,
 * the handler clears the listener, cancels through UpiSocketManager and drops the singleton.
 */
package com.payu.socketverification.socket;

import app.base.BaseProgressActivity;
import app.base.UpiSocketManager;
import app.socket.ListenerHolder;
import app.util.DebugLog;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.payu.payuanalytics.analytics.PayUAnalytics;
import com.payu.socketverification.interfaces.ActivityCallbacks;
import com.payu.socketverification.interfaces.PayUSocketEventListener;
import com.payu.socketverification.util.PayUNetworkConstant;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;

public class SocketHandler extends BaseProgressActivity implements ActivityCallbacks {

    public SocketPaymentResponse paymentResponse;

    /**
     * volatile is needed for the double-checked locking in getInstance, so that other threads see
     * a fully built handler.
     */
    public static volatile SocketHandler instance;

    public Activity activity;

    /**
     * The outer check avoids locking once the handler exists. The inner check stops two threads
     * from each creating one. onActivityDestroyed resets the handler to null, so a later call
     * builds a fresh one.
     */
    public static SocketHandler getInstance() {
        if (instance == null) {
            synchronized (SocketHandler.class) {
                if (instance == null)
                    instance = new SocketHandler();
            }
        }
        return instance;
    }

    public Socket socket;

    /**
     * To create the socket
     * @param paymentResponse to ge the socket url
     * @param activity instance of the activity
     * @param listener to get the socket success/error callbacks
     */
    public void createSocket(SocketPaymentResponse paymentResponse, Activity activity, PayUSocketEventListener listener) {
        try {
            // Reconnects up to 3 times and uses the websocket transport only, with no polling
            // fallback.
            IO.Options options = new IO.Options();
            options.reconnection = true;
            options.reconnectionAttempts = 3;
            options.transports = new String[]{"websocket"};
            // The reference id is appended unescaped as the payuId query value on the
            // /upi-response path.
            String url = paymentResponse.getPushServiceUrl() + "/upi-response?payuId=" + paymentResponse.getReferenceId();
            this.activity = activity;
            DebugLog.logVerbose("Socket URL > " + url);
            this.paymentResponse = paymentResponse;
            // initialize listener/callbacks which get from payu SDK
            ListenerHolder.SINGLETON.listener=listener;
            // This only builds the socket. Nothing connects until startSocketEvents calls connect.
            socket = IO.socket(url, options);
            if (ListenerHolder.SINGLETON.listener != null) {
                ListenerHolder.SINGLETON.listener.onSocketCreated();
            }
        } catch (URISyntaxException exception) {
            // The new listener is stored before IO.socket, so a bad URL reports error 1003 to it.
            if (ListenerHolder.SINGLETON.listener != null) {
                ListenerHolder.SINGLETON.listener.errorReceived(1003, "Socket is not created ");
            }
            DebugLog.logVerbose("Exception " + exception.getMessage());
        }
    }

    /**
     *
     * @param merchantKey to get the json payment response
     * @param txnId to get the json payment response
     * @param listener to get the socket success/error callbacks
     * @param customProgressDialogView to display socket custom progress dialog
     */
    public void startSocketEvents(String merchantKey, String txnId, PayUSocketEventListener listener, View customProgressDialogView) {
        DebugLog.logVerbose("Start Socket Events ");
        // When no usable activity exists, for example because createSocket was never called, the
        // method returns without any callback.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            PayUAnalytics payUAnalytics = PayUAnalytics.getInstance(activity, "local_cache_analytics");
            // Replaces the listener stored by createSocket, so the one passed here receives all
            // later events.
            ListenerHolder.SINGLETON.listener =listener;
            // The socket is null if createSocket was never called or hit a bad URL.
            if (socket != null && activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                UpiSocketManager socketManager = UpiSocketManager.getInstance();
                socketManager.analytics = payUAnalytics;
                socketManager.socket = socket;
                socketManager.merchantKey = merchantKey;
                socketManager.txnId = txnId;
                socketManager.paymentResponse = paymentResponse;
                socketManager.activity = activity;
                // The manager acts as its own verify listener, so verification results return to
                // it.
                socketManager.verifyResponseListener = socketManager;
                socketManager.setProgressDialogCustomView(customProgressDialogView);
                // new Handler() binds to the calling thread's Looper, so this method must run on a
                // thread that has one, such as the main thread.
                socketManager.verifyHandler = new Handler();
                socketManager.pollHandler = new Handler();
                SocketPaymentResponse response = socketManager.paymentResponse;
                if (response != null) {
                    if (response.getSdkUpiPushExpiry() != null) {
                        // These are static fields, so they outlast this call and apply to the
                        // singleton. A non-numeric string throws NumberFormatException uncaught. A
                        // missing value keeps the previous setting.
                        UpiSocketManager.SocketTimeouts.pushExpirySeconds = Long.parseLong(response.getSdkUpiPushExpiry());
                    }
                    if (response.getSdkUpiVerificationInterval() != null) {
                        UpiSocketManager.SocketTimeouts.verificationIntervalSeconds = Long.parseLong(response.getSdkUpiVerificationInterval());
                    }
                    if (response.getUpiServicePollInterval() != null) {
                        // parsed only, the value is not kept
                        Long.parseLong(response.getUpiServicePollInterval());
                    }
                }
                if (socketManager.socket != null) {
                    // The handlers are registered before connect so that the first connect event
                    // is not missed. connect_timeout maps to the same ON_CONNECT_ERROR event as
                    // connect_error.
                    socketManager.socket.on("connect", socketManager.createSocketListener(UpiSocketManager.SocketEvent.ON_CONNECT));
                    socketManager.socket.on("disconnect", socketManager.createSocketListener(UpiSocketManager.SocketEvent.ON_DISCONNECT));
                    socketManager.socket.on("connect_error", socketManager.createSocketListener(UpiSocketManager.SocketEvent.ON_CONNECT_ERROR));
                    socketManager.socket.on("connect_timeout", socketManager.createSocketListener(UpiSocketManager.SocketEvent.ON_CONNECT_ERROR));
                    socketManager.socket.connect();
                    if (socketManager.activity != null && !socketManager.activity.isFinishing() && !socketManager.activity.isDestroyed()) {
                        // Progress appears only while the activity can still host a dialog.
                        socketManager.showProgressDialog(socketManager.activity);
                    }
                }
            }else if (listener!=null){
                // Uses the socket-null code 1004, apart from the 1003 of a failed createSocket.
                listener.errorReceived(PayUNetworkConstant.SOCKET_NULL, "Socket is null, please create socket before calling startSocketEvents()");
            }
        }
    }


    @Override
    public void onActivityResume(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.v("PAYU", "Socket onActivityPaused");
        // progressDialog comes from BaseProgressActivity. Setting it to null after dismissing
        // makes later callbacks skip it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.v("PAYU", "Socket onActivityStopped");
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, PayUSocketEventListener payUSocketEventListener) {
        // Replaces any listener stored earlier, so events go to the newly created activity's
        // listener.
        ListenerHolder.SINGLETON.listener= payUSocketEventListener;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.v("PAYU", "Socket onActivityDestroyed");
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Clearing the listener, the activity and the singleton means the next getInstance returns
        // a handler with no socket, so createSocket must run again.
        ListenerHolder.SINGLETON.listener= null;
        UpiSocketManager.getInstance().onTranscationCancelled();
        this.activity = null;
        instance = null;
    }

    @Override
    public void onTranscationCancelled() {

    }
}
