/*
 * Polls a push service over HTTP for the final status of a UPI payment. startLongPolling stores
 * the payment data and works out how often a verify poll is forced. It schedules one FINISH
 * request after the push expiry and sends the first VERIFY. A VERIFY response either reposts
 * verifyRunnable after the poll interval while the result is pending, or hands the decoded result
 * to verifyResponse and releases the handlers. A FINISH response resolves the same way but then
 * closes the activity, and cancelling through the inherited dialog also releases the handlers and
 * reports transactionCancelled.
 */
package app.polling;

import app.base.BaseProgressActivity;
import app.socket.ListenerHolder;
import app.util.DebugLog;
import app.util.PaymentUtils;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;

import com.payu.payuanalytics.analytics.PayUAnalytics;
import com.payu.socketverification.bean.PayUNetworkAsyncTaskData;
import com.payu.socketverification.core.PayUNetworkAsyncTask;
import com.payu.socketverification.interfaces.IVerifyResponse;
import com.payu.socketverification.interfaces.PayuNetworkAsyncTaskInterface;
import com.payu.socketverification.socket.SocketPaymentResponse;
import com.payu.socketverification.util.PayUNetworkConstant;

import org.json.JSONException;
import org.json.JSONObject;

public class UpiPollingHandler extends BaseProgressActivity implements PayuNetworkAsyncTaskInterface {

    public PayuNetworkAsyncTaskInterface networkCallback;
    /**
     * Static, so the latest startLongPolling call sets the payment data every instance reads;
     * sendPollRequest and each poll-interval read depend on it.
     */
    public static SocketPaymentResponse paymentResponse;
    public IVerifyResponse verifyResponse;
    public Activity activity;
    public Handler finishHandler;
    public Handler verifyHandler;
    public PayUAnalytics analytics;
    public String txnId;
    public String merchantKey;
    // number of verify polls after which the server is asked to force a status check
    public int forceCountNeeded = -1;
    /**
     * Counts verify polls since the last forced one, starting at 1; a FINISH response also resets
     * it.
     */
    public int forceCount = 1;


    /**
     * Must run before any poll, because it sets networkCallback and paymentResponse, which
     * sendPollRequest reads. The handlers are built with no Looper argument, so they post to the
     * calling thread's Looper, and that thread must have one.
     */
    public void startLongPolling(Activity activity, SocketPaymentResponse paymentResponse, IVerifyResponse verifyResponse, PayUAnalytics analytics, String txnId, String merchantKey) {

        DebugLog.logVerbose("Start Long polling....");
        this.analytics = analytics;
        this.verifyResponse = verifyResponse;
        this.activity = activity;
        UpiPollingHandler.paymentResponse = paymentResponse;
        this.txnId = txnId;
        this.merchantKey = merchantKey;
        finishHandler = new Handler();
        // Integer division of two numeric strings: a 30 second verification interval over a 5
        // second poll interval gives 6, so every sixth verify is forced; 25 over 10 gives 2.
        forceCountNeeded = Integer.parseInt(paymentResponse.getSdkUpiVerificationInterval()) / Integer.parseInt(paymentResponse.getUpiServicePollInterval());
        verifyHandler = new Handler();
        networkCallback = this;
        // The expiry is in seconds: for "120", FINISH is sent once after 120000 ms unless
        // releaseHandlers removes it first.
        finishHandler.postDelayed(finishRunnable, Long.valueOf(paymentResponse.getSdkUpiPushExpiry()) * 1000);

        if ((activity != null && !activity.isFinishing() && !activity.isDestroyed()))
            analytics.log(PaymentUtils.buildPaymentJson(activity.getApplicationContext(), "upi_socket", "socket_disconnected", null, txnId, merchantKey, null));

        sendPollRequest("VERIFY");

    }

    /**
     * Sends the single FINISH request when the push expiry elapses.
     */
    public Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            sendPollRequest("FINISH");
        }
    };

    public Runnable verifyRunnable = new Runnable() {
        @Override
        public void run() {
            DebugLog.logVerbose("Post Delayed... ");
            // A pending FINISH reposts this as well; the first run drops the other post.
            verifyHandler.removeCallbacks(this);
            sendPollRequest("VERIFY");
        }
    };

    @Override
    public void onPayuNetworkAsyncTaskResponse(String pollResponse, String flag) {
        JSONObject jsonObject = null;
        // With no callback set, the response is ignored and nothing is reposted.
        if (verifyResponse != null)
            switch (flag) {
                case "VERIFY":


                    // A null VERIFY response posts no further verify, leaving only the scheduled
                    // FINISH to end polling.
                    if (pollResponse != null) {
                        try {
                            jsonObject = new JSONObject(pollResponse);
                            if (jsonObject.has("result")) {
                                // Results in the pending list, compared in lower case, keep
                                // polling; any other result is final and is base64-decoded before
                                // being passed on.
                                if (PayUNetworkConstant.PENDING_STATUS_LIST.contains(jsonObject.getString("result").toLowerCase())) {
                                    // Both are null after releaseHandlers, so a response arriving
                                    // after release does not restart polling.
                                    if (verifyRunnable != null && verifyHandler != null)
                                        verifyHandler.postDelayed(verifyRunnable, Long.parseLong(paymentResponse.getUpiServicePollInterval()) * 1000);
                                } else {
                                    if (verifyResponse != null) {
                                        verifyResponse.getVerifyResponse(true, PaymentUtils.base64Decode(jsonObject.get("result").toString()));
                                        releaseHandlers();
                                    }
                                }
                            } else {
                                // A reply without a result counts as still pending.
                                if (verifyRunnable != null && verifyHandler != null)
                                    verifyHandler.postDelayed(verifyRunnable, Long.parseLong(paymentResponse.getUpiServicePollInterval()) * 1000);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (ListenerHolder.SINGLETON.listener != null)
                                ListenerHolder.SINGLETON.listener.errorReceived(1003, e.getMessage());
                            DebugLog.logVerbose("Jsonexception " + e.getMessage());
                            releaseHandlers();
                        }
                    }


                    break;

                case "FINISH":
                    // Restarts the forced-poll count, so a verify resumed after a pending FINISH
                    // begins a new cycle.
                    forceCount = 1;
                    DebugLog.logVerbose("Finish response " + pollResponse);
                    try {
                        jsonObject = new JSONObject(pollResponse);
                        // A missing result falls through to the release and finish below without
                        // reporting any status.
                        if (jsonObject.has("result")) {

                            if (PayUNetworkConstant.PENDING_STATUS_LIST.contains(jsonObject.getString("result").toLowerCase())) {

                                if (verifyRunnable != null && verifyHandler != null)
                                    verifyHandler.postDelayed(verifyRunnable, Long.parseLong(paymentResponse.getUpiServicePollInterval()) * 1000);
                                // Leaves the switch early, skipping the release and finish below,
                                // so polling resumes instead of the activity closing.
                                break;

                            } else {
                                if (verifyResponse != null) {
                                    verifyResponse.getVerifyResponse(true, PaymentUtils.base64Decode(jsonObject.get("result").toString()));
                                    releaseHandlers();

                                }

                            }
                        }
                    } catch (JSONException e) {
                        if (ListenerHolder.SINGLETON.listener != null)
                            ListenerHolder.SINGLETON.listener.errorReceived(1003, "Server Error while finishing");
                        e.printStackTrace();

                    }
                    // Runs on every FINISH outcome but a pending one, so no poll survives it and the
                    // activity is closed.
                    releaseHandlers();
                    if ((activity != null && !activity.isFinishing() && !activity.isDestroyed()))
                        activity.finish();


                    break;


            }
    }

    /**
     * Removes pending posts and nulls each handler with its runnable; the nulls make the repost
     * guards fail and make a second call do nothing.
     */
    public void releaseHandlers() {
        if (finishHandler != null && finishRunnable != null) {
            finishHandler.removeCallbacks(finishRunnable);
            finishHandler = null;
            finishRunnable = null;
        }
        if (verifyHandler != null && verifyRunnable != null) {
            verifyHandler.removeCallbacks(verifyRunnable);
            verifyHandler = null;
            verifyRunnable = null;
        }
    }


    @Override
    public void onTranscationCancelled() {
        // Stops any scheduled VERIFY or FINISH post before the listener learns of the cancel.
        releaseHandlers();
        if (ListenerHolder.SINGLETON.listener != null)
            ListenerHolder.SINGLETON.listener.transactionCancelled();
    }

    /**
     * Builds a JSON body with the payment reference id and runs it on the thread pool, with
     * networkCallback as receiver and the poll type passed alongside, matching the flag cases
     * handled in onPayuNetworkAsyncTaskResponse.
     */
    public final void sendPollRequest(String polltype) {

        PayUNetworkAsyncTaskData data = new PayUNetworkAsyncTaskData();
        data.setHttpMethod("POST");
        JSONObject jsonObject = new JSONObject();


        try {
            jsonObject.put("payuId", paymentResponse.getReferenceId());
        } catch (JSONException e) {
            DebugLog.logVerbose(e.getMessage());
            if (ListenerHolder.SINGLETON.listener != null)
                ListenerHolder.SINGLETON.listener.errorReceived(1003, "Parsing " + e.getMessage());
            releaseHandlers();
            e.printStackTrace();
        }
        // With forceCountNeeded 6, calls with forceCount 1 to 5 send force false and count up, and
        // the call at 6 sends force true and resets it to 1. A ratio of 1 forces every verify,
        // while a ratio of 0 never matches because the count starts at 1.
        if (polltype.equals("VERIFY")) {
            data.setUrl(paymentResponse.getPushServiceUrl() + "/upi/verify");
            DebugLog.logVerbose("Force Count Needed " + forceCountNeeded);
            DebugLog.logVerbose("Force Count current " + forceCount);
            if (forceCount == forceCountNeeded) {
                forceCount = 1;
                try {
                    jsonObject.put("force", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (ListenerHolder.SINGLETON.listener != null)
                        ListenerHolder.SINGLETON.listener.errorReceived(1003, "Verify Polling " + e.getMessage());
                    releaseHandlers();
                }
            } else {
                try {
                    jsonObject.put("force", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                forceCount = forceCount + 1;
            }

        } else {

            // Any poll type other than VERIFY is handled as FINISH.
            if ((activity != null && !activity.isFinishing() && !activity.isDestroyed()))
                analytics.log(PaymentUtils.buildPaymentJson(activity.getApplicationContext(), "upi_socket", "finish_using_http", null, txnId, merchantKey, null));
            data.setUrl(paymentResponse.getPushServiceUrl() + "/upi/finish");
        }

        data.setPostData(String.valueOf(jsonObject));
        data.setContentType("application/json");
        new PayUNetworkAsyncTask(networkCallback, polltype).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);

    }

}
