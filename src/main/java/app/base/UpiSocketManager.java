/*
 * Tracks one UPI payment's final status over a socket and falls back to other routes on a timer.
 * When the socket connects, the ON_CONNECT handler subscribes to the two result events and starts
 * two Handler timers. pollTask emits a verification request every few seconds, and finishTask,
 * after the push expiry, stops polling and asks the server over HTTP. Socket callbacks are moved
 * onto the activity's UI thread and handled by event type, and repeated connect errors switch the
 * payment to UpiPollingHandler long polling. Each completion route ends in finishWithResult, which
 * logs the route, reports cancel, failure or success to the shared listener, and then resets the
 * socket and the timers.
 */
package app.base;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import app.polling.UpiPollingHandler;
import app.socket.ListenerHolder;
import app.util.DebugLog;
import app.util.PaymentUtils;

import com.payu.payuanalytics.analytics.PayUAnalytics;
import com.payu.socketverification.bean.PayUNetworkAsyncTaskData;
import com.payu.socketverification.core.PayUNetworkAsyncTask;
import com.payu.socketverification.interfaces.IVerifyResponse;
import com.payu.socketverification.interfaces.PayUSocketEventListener;
import com.payu.socketverification.interfaces.PayuNetworkAsyncTaskInterface;
import com.payu.socketverification.socket.SocketPaymentResponse;
import com.payu.socketverification.util.PayUNetworkConstant;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its state lives in public fields. socket, both handlers, activity and paymentResponse must be
 * assigned from outside before the connect path and the timers can do anything beyond log.
 */
public class UpiSocketManager extends BaseProgressActivity
        implements IVerifyResponse, PayuNetworkAsyncTaskInterface {
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built object.
     * onTranscationCancelled sets it back to null, so the next getInstance creates a fresh
     * manager.
     */
    public static volatile UpiSocketManager instance = null;
    /**
     * Static, so the count is shared by every instance; hideProgressDialogAndResetErrors resets it
     * to 0.
     */
    public static int errorCounter = 0;
    /**
     * Each use is guarded by a null, finishing and destroyed check, because socket events and
     * timers can arrive after the screen is gone. It is cleared on cancel.
     */
    public Activity activity;
    public IVerifyResponse verifyResponseListener;
    public SocketPaymentResponse paymentResponse;
    /**
     * Created only when errorCounter reaches 4. resetAll releases its handlers while it is
     * non-null.
     */
    public UpiPollingHandler fallbackFlow;
    public Socket socket;
    /**
     * verifyHandler runs finishTask and pollHandler runs pollTask. removeCallbacks nulls both, and
     * that also stops VerifyEmitTask from rescheduling.
     */
    public Handler verifyHandler;
    public Handler pollHandler;
    /**
     * removeCallbacks removes this exact instance, so replacing the field while it is scheduled
     * would leave the old task running.
     */
    public Runnable pollTask = new PollTask(this);
    /**
     * txnId and merchantKey are used here only to tag analytics events.
     */
    public String txnId;
    public String merchantKey;
    /**
     * Runs pushExpirySeconds after connect (20 s). It stops the polling chain, then asks the
     * server for the final result over HTTP.
     */
    public Runnable finishTask = new Runnable() {
        @Override
        public void run() {
            removeCallbacks();
            finishUsingHttp();
        }
    };

    /**
     * Uses double-checked locking: the lock is taken only while no instance exists, and the second
     * null check stops two threads from each building one.
     */
    public static UpiSocketManager getInstance() {
        if (instance == null) {
            synchronized (UpiSocketManager.class) {
                if (instance == null) {
                    instance = new UpiSocketManager();
                }
            }
        }
        return instance;
    }

    public PayUAnalytics analytics;

    @Override
    public void onPayuNetworkAsyncTaskResponse(String response, String status) {

        try {
            fallbackFlow = null;
            resetAll();
            JSONObject jsonObject = new JSONObject(response);
            // A result whose lowercased value is in the pending list is ignored. Any other value
            // is decoded and passed to finishWithResult.
            if (jsonObject.has("result") && !PayUNetworkConstant.PENDING_STATUS_LIST.contains(jsonObject.getString("result").toLowerCase())) {
                finishWithResult(PaymentUtils.base64Decode(jsonObject.getString("result")), SocketEvent.FINISH);
            }

        } catch (JSONException je) {
            // Malformed JSON is reported with code 1003, and the socket is dropped.
            PayUSocketEventListener listener = ListenerHolder.SINGLETON.listener;
            if (listener != null)
                listener.errorReceived(1003, je.getMessage());
            disconnectSocket();
            je.printStackTrace();

        }

    }

    /**
     * Unsubscribes every event name the manager uses and disconnects. After that it always hides
     * the dialog and zeroes errorCounter, even when there is no socket.
     */
    public void disconnectSocket() {
        if (this.socket != null) {
            createSocketListener(SocketEvent.ON_CONNECT);
            createSocketListener(SocketEvent.ON_CONNECT_ERROR);
            createSocketListener(SocketEvent.ON_DISCONNECT);
            createSocketListener(SocketEvent.ON_UPI_UPDATE);
            createSocketListener(SocketEvent.ON_UPI_VERIFICATION_RESPONSE);

            this.socket.off("connect");
            this.socket.off("disconnect");
            this.socket.off("connect_error");
            this.socket.off("connect_timeout");
            this.socket.off("upi-update");
            this.socket.off("upi-verification-response");
            this.socket.disconnect();

        } else DebugLog.logVerbose("Disconnect socket. Some fields are null");
        hideProgressDialogAndResetErrors();
    }

    @Override
    public void getVerifyResponse(boolean isSuccessful, String response) {
        DebugLog.logVerbose("getVerifyResponse   " + response);
        finishWithResult(response, SocketEvent.LONG_POLLING);
    }

    /**
     * Runs the socket first (which also zeroes errorCounter), then the two timers, then the
     * fallback's handlers. Each step checks for null, so it can run more than once.
     */
    public void resetAll() {
        disconnectSocket();
        removeCallbacks();
        if (fallbackFlow != null) {
            fallbackFlow.releaseHandlers();
        }
    }

    @Override
    public void onTranscationCancelled() {
        resetAll();
        PayUSocketEventListener listener = ListenerHolder.SINGLETON.listener;
        if (listener != null)
            listener.transactionCancelled();
        this.activity = null;
        instance = null;
    }

    /**
     * Removes the tasks before nulling the handlers, since a null handler can no longer cancel
     * them. After this, ON_CONNECT and VerifyEmitTask need fresh handlers before they schedule
     * anything.
     */
    public final void removeCallbacks() {
        if (pollHandler != null && pollTask != null) {
            pollHandler.removeCallbacks(pollTask);
        }
        if (verifyHandler != null && finishTask != null) {
            verifyHandler.removeCallbacks(finishTask);
        }
        this.verifyHandler = null;
        this.pollHandler = null;
    }

    public final void hideProgressDialogAndResetErrors() {
        errorCounter = 0;
        if (this.activity != null && !this.activity.isFinishing() && !this.activity.isDestroyed()) {

            hideProgressDialog(this.activity);

        }
    }

    /**
     * Acts only when the counter equals exactly 4. The first three connect errors do nothing, the
     * fourth creates UpiPollingHandler, and a fifth (counter 5) does not start a second one.
     * Polling starts only while the activity is still alive.
     */
    public final void startFallbackAfterErrors() {
        DebugLog.logVerbose("1 error counter " + errorCounter);
        if (errorCounter == 4) {
            this.fallbackFlow = new UpiPollingHandler();
            if (this.activity != null && !this.activity.isFinishing() && !this.activity.isDestroyed()) {
                this.fallbackFlow.startLongPolling(activity, paymentResponse, verifyResponseListener, analytics, txnId, merchantKey);
            }
        }
    }

    /**
     * Each listener copies the socket payload into a SocketEventRunnable on the UI thread. Events
     * that arrive once the activity is gone or finishing are dropped.
     */
    public final Emitter.Listener createSocketListener(final SocketEvent event) {
        return new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                if (UpiSocketManager.this.activity != null && !UpiSocketManager.this.activity.isFinishing() && !UpiSocketManager.this.activity.isDestroyed()) {
                    UpiSocketManager.this.activity.runOnUiThread(new SocketEventRunnable(event, args));
                }
            }
        };
    }

    /**
     * Runs on the UI thread, so it can touch the dialog. args holds the raw socket payload, and
     * args[0] is read without a length check.
     */
    private class SocketEventRunnable implements Runnable {

        private final SocketEvent event;
        private final Object[] args;

        SocketEventRunnable(SocketEvent event, Object[] args) {
            this.event = event;
            this.args = args;
        }

        @Override
        public void run() {
            switch (event) {
                case ON_DISCONNECT:
                    DebugLog.logVerbose("Verify Handler Socket disconnected...");
                    // Closing the socket and zeroing errorCounter means a later connect error
                    // counts from 1 again.
                    socket.close();
                    hideProgressDialogAndResetErrors();

                    break;
                case ON_CONNECT_ERROR:
                    errorCounter += 1;
                    // An unknown host with no usable network ends the payment at once as a cancel,
                    // through a null result. If the network is up, the error counts toward the
                    // fallback like any other connect error.
                    if (args[0] instanceof UnknownHostException) {
                        Exception e = (Exception) args[0];
                        DebugLog.logVerbose("Ex cause socket " + e.getCause());
                        ConnectivityManager cm =
                                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                        boolean isConnected = activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected();
                        if (!isConnected) {
                            finishWithResult(null, SocketEvent.ON_CONNECT_ERROR);
                        } else {
                            startFallbackAfterErrors();
                        }
                    } else {
                        startFallbackAfterErrors();
                    }

                    break;
                case ON_CONNECT:
                    if (UpiSocketManager.this.socket != null) {

                        if (UpiSocketManager.this.activity != null && !UpiSocketManager.this.activity.isFinishing() && !UpiSocketManager.this.activity.isDestroyed()) {
                            UpiSocketManager.this.analytics.log(PaymentUtils.buildPaymentJson(activity.getApplicationContext(), "upi_socket", "socket_connected", null, txnId, merchantKey, null));
                        }

                        // The result events are subscribed only after a connect, and
                        // disconnectSocket removes them again.
                        UpiSocketManager.this.socket.on("upi-update", createSocketListener(SocketEvent.ON_UPI_UPDATE));
                        UpiSocketManager.this.socket.on("upi-verification-response", createSocketListener(SocketEvent.ON_UPI_VERIFICATION_RESPONSE));

                        // Both handlers must already be set. finishTask fires after 20 * 1000 = 20000
                        // ms, and the first poll after 5 * 1000 = 5000 ms.
                        if (UpiSocketManager.this.verifyHandler != null && UpiSocketManager.this.pollHandler != null && finishTask != null && pollTask != null) {
                            UpiSocketManager.this.verifyHandler.postDelayed(finishTask, SocketTimeouts.pushExpirySeconds * 1000);
                            UpiSocketManager.this.pollHandler.postDelayed(pollTask, SocketTimeouts.verificationIntervalSeconds * 1000);
                            DebugLog.logVerbose("Socket connected...");
                        } else {
                            DebugLog.logVerbose(SocketEventRunnable.class.getCanonicalName() + " Null Handler...");
                        }

                    } else {
                        DebugLog.logVerbose(SocketEventRunnable.class.getCanonicalName() + " Socket is Null...");
                    }

                    break;
                case ON_UPI_UPDATE:
                    try {
                        // A payload that is not a JSONObject, or a null one that makes
                        // handleEventResponse throw, lands in the catch and is reported as error
                        // 1003.
                        JSONObject upiUpdate = (JSONObject) args[0];
                        DebugLog.logVerbose("onUpiUpdateEvent " + upiUpdate);
                        handleEventResponse(upiUpdate, SocketEvent.ON_UPI_UPDATE);
                    } catch (Exception e) {
                        PayUSocketEventListener listener = ListenerHolder.SINGLETON.listener;
                        if (listener != null)
                            listener.errorReceived(1003, "OnUpiUpdate " + e.getMessage());
                        DebugLog.logVerbose("Exception onUpiUpdate " + e.getMessage() + SocketEventRunnable.class.getCanonicalName());
                    }

                    break;
                case ON_UPI_VERIFICATION_RESPONSE:
                    DebugLog.logVerbose("On Upi verification Response " + args[0] + "");
                    try {
                        // Same handling as ON_UPI_UPDATE: a bad cast or a null payload is reported
                        // as error 1003.
                        JSONObject verificationResponse = (JSONObject) args[0];
                        DebugLog.logVerbose("onUpiVerificationResponseEvent " + verificationResponse);
                        handleEventResponse(verificationResponse, SocketEvent.ON_UPI_VERIFICATION_RESPONSE);
                    } catch (Exception e) {
                        DebugLog.logVerbose("Exception onUpiVerification response  " + e.getMessage() + SocketEventRunnable.class.getCanonicalName());
                        PayUSocketEventListener listener = ListenerHolder.SINGLETON.listener;
                        if (listener != null)
                            listener.errorReceived(1003, "onUpiVerificationResponseEvent " + e.getMessage());
                    }

                    break;
            }
        }


    }

    /**
     * Decodes a final socket result and passes it on; a null response throws
     **/
    public final void handleEventResponse(JSONObject jsonObject, SocketEvent event) {

        if (jsonObject != null) {
            if (jsonObject.has("result")) {
                try {
                    final String result;
                    // A pending status leaves the socket and timers running, so a later event,
                    // poll or finishTask can deliver the final result.
                    if (!PayUNetworkConstant.PENDING_STATUS_LIST.contains(jsonObject.getString("result").toLowerCase())) {
                        result = PaymentUtils.base64Decode(jsonObject.get("result").toString());
                        finishWithResult(result, event);
                    }
                } catch (JSONException je) {
                    PayUSocketEventListener listener = ListenerHolder.SINGLETON.listener;
                    if (listener != null)
                        listener.errorReceived(1003, "Parsing " + je.getMessage());

                    je.printStackTrace();

                }
            } else
                DebugLog.logVerbose("Result key not found in socket response...");
        } else {
            throw new NullPointerException();
        }

    }

    /**
     * Logs how the transaction completed and reports the result string to the listener
     **/
    public final void finishWithResult(String result, SocketEvent socketEvent) {

        String event = null;

        // Maps the completion route to an analytics name. ON_CONNECT, ON_DISCONNECT and FINISH
        // leave it null.
        switch (socketEvent) {
            case ON_CONNECT_ERROR: {
                event = "socket_connection_error";

                break;
            }
            case ON_UPI_UPDATE: {
                event = "completed_via_update_event";

                break;

            }
            case ON_UPI_VERIFICATION_RESPONSE: {
                event = "completed_via_verification_response";

                break;

            }
            case LONG_POLLING: {
                event = "completed_via_long_polling";
            }
        }
        if (this.activity != null && !this.activity.isFinishing() && !this.activity.isDestroyed()) {
            this.analytics.log(PaymentUtils.buildPaymentJson(this.activity.getApplicationContext(), "upi_socket", event, null, this.txnId, this.merchantKey, null));
        }

        String status = null;


        // An empty or null result, as sent for an unknown host with no network, is reported as
        // cancel. The dialog is hidden and the activity finished, and resetAll is not called.
        if (TextUtils.isEmpty(result)) {
            PayUSocketEventListener listener = ListenerHolder.SINGLETON.listener;
            if (listener != null)
                listener.getSocketResult(null, result, "cancel", false);
            hideProgressDialogAndResetErrors();

            if (this.activity != null && !this.activity.isFinishing() && !this.activity.isDestroyed()) {
                activity.finish();
            }
        } else {

            try {
                // The decoded result must itself be JSON shaped like {"result":{"status":...}}.
                // For example, {"result":{"status":"success"}} gives success, while plain text, a
                // string-valued result, or a missing status key all become failure.
                JSONObject resultObj = new JSONObject(result);
                if (resultObj.has("result")) {
                    JSONObject jsonObject = resultObj.getJSONObject("result");
                    // The key looked up is "status", inside a nested "result" object.
                    if (jsonObject.has("status")) {
                        status = jsonObject.getString("status");
                    } else {
                        status = "failure";
                    }
                } else {
                    status = "failure";
                }

            } catch (JSONException je) {
                je.printStackTrace();
                status = "failure";
            }

            // Only the word failure, in any letter case, counts as failure, and any other status
            // string is reported as success. Both branches notify the listener first and then call
            // resetAll.
            if (status.equalsIgnoreCase("failure")) {
                PayUSocketEventListener listener = ListenerHolder.SINGLETON.listener;
                if (listener != null) {
                    listener.getSocketResult(null, result, "failure", false);
                }
                resetAll();
            } else {
                PayUSocketEventListener listener = ListenerHolder.SINGLETON.listener;
                if (listener != null) {
                    listener.getSocketResult(null, result, "success", false);
                }
                resetAll();
            }
        }


    }

    /**
     * Posts the payment's reference id as JSON to the push service URL plus /upi/finish on the
     * thread-pool executor, and the reply arrives in onPayuNetworkAsyncTaskResponse.
     * paymentResponse must be set, because both the body and the URL read it.
     */
    public final void finishUsingHttp() {
        PayUNetworkAsyncTaskData taskData = new PayUNetworkAsyncTaskData();
        taskData.setHttpMethod("POST");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("payuId", paymentResponse.getReferenceId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (this.activity != null && !this.activity.isFinishing() && !this.activity.isDestroyed()) {
            this.analytics.log(PaymentUtils.buildPaymentJson(this.activity.getApplicationContext(), "upi_socket", "finish_using_http", null, txnId, merchantKey, null));
        }
        taskData.setPostData(String.valueOf(jsonObject));
        taskData.setContentType("application/json");
        taskData.setUrl(paymentResponse.getPushServiceUrl() + "/upi/finish");
        new PayUNetworkAsyncTask(this, "FINISH").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskData);

    }

    /**
     * LONG_POLLING and FINISH are not socket events. They tag results from the polling fallback
     * and from the HTTP finish call.
     */
    public enum SocketEvent {
        ON_CONNECT, ON_CONNECT_ERROR, ON_DISCONNECT, ON_UPI_UPDATE, ON_UPI_VERIFICATION_RESPONSE, LONG_POLLING, FINISH
    }

    /**
     * Mutable statics read whenever ON_CONNECT or VerifyEmitTask schedules a timer, so a change
     * affects every later schedule in every manager.
     */
    public static class SocketTimeouts {
        public static long pushExpirySeconds = 20L; // Gives final response
        public static long verificationIntervalSeconds = 5L; // Emits event every 5 seconds
    }
}
