/*
 * Drives SocketHandler as an app would, under Robolectric, against two Node push servers started
 * once per class. Each test builds a fresh Activity and calls start() to create the socket and
 * begin events. It then steers the payment by POSTing settle requests and reads the server's
 * per-payment state over HTTPS. The Recorder turns listener callbacks into strings, and the
 * analytics file shows which path completed the payment. Socket and network work reaches the main
 * thread from other threads, so the await helpers pump the looper, and the fake clock as well
 * where timers matter.
 */
package com.payu.socketverification.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import app.base.BaseProgressActivity;
import app.base.UpiSocketManager;
import app.socket.ListenerHolder;

import com.payu.socketverification.R;
import com.payu.socketverification.interfaces.PayUSocketEventListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

/**
 * The library as a payment app runs it, against the push service stand-in in
 * stubs/push-server (one server as it is, one that refuses the websocket).
 */
@RunWith(RobolectricTestRunner.class)
public class SocketHandlerTest {
    /**
     * Holds every process startServer launches. Each is listed before the port probe, so a server
     * that never opens its port is still destroyed after the class.
     */
    private static final List<Process> servers = new ArrayList<>();
    private static String pushUrl;
    private static String pollingOnlyUrl;
    /**
     * The body the servers return for a payment settled as success. Recorder prints
     * failureResponse then errorMsg, so a success reads "result " + SUCCESS + " success".
     */
    private static final String SUCCESS = "{\"result\":{\"status\":\"success\"}}";

    private Activity activity;
    /**
     * JUnit makes a new test instance per method, so each test starts with an empty Recorder.
     */
    private final Recorder listener = new Recorder();

    @BeforeClass
    public static void startPushService() throws Exception {
        // The ports come from push.port and push.pollingPort. The second server refuses the
        // websocket, which forces the long-polling path.
        pushUrl = startServer(System.getProperty("push.port"), false);
        pollingOnlyUrl = startServer(System.getProperty("push.pollingPort"), true);
    }

    @AfterClass
    public static void stopPushService() {
        for (Process server : servers) {
            server.destroy();
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Tearing down through the handler drops the listener, stops timers and lets the next
        // getInstance build a fresh handler and manager, so no test sees another's socket.
        SocketHandler.getInstance().onActivityDestroyed(activity);
    }

    @Test
    public void createSocketReportsCreatedOrNotCreated() {
        SocketHandler.getInstance().createSocket(payment(pushUrl, "300", "5", "5"), activity, listener);
        assertEquals(Arrays.asList("created"), listener.calls);

        Recorder earlier = new Recorder();
        SocketHandler.getInstance().onActivityCreated(activity, earlier);
        Recorder caller = new Recorder();
        // A host containing a space cannot be used. The 1003 error goes to the listener passed to
        // createSocket, not to the one registered by onActivityCreated.
        SocketHandler.getInstance().createSocket(payment("https://local host", "300", "5", "5"), activity, caller);
        assertEquals(Arrays.asList("error 1003 Socket is not created "), caller.calls);
        assertTrue(earlier.calls.isEmpty());
    }

    @Test
    public void verificationResponseEndsInResult() throws Exception {
        SocketPaymentResponse payment = payment(pushUrl, "300", "5", "5");
        // The payment is settled before start, so the first verification request, due after the 5
        // s interval, already finds the success.
        settle(pushUrl, payment.getReferenceId(), "success");
        start(payment, null);
        awaitEvent("socket_connected");
        assertTrue(BaseProgressActivity.progressDialog.isShowing());

        // Moves the fake clock past the verification interval so that request is sent.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        await(() -> !listener.calls.isEmpty());
        assertEquals(Arrays.asList("result " + SUCCESS + " success"), listener.calls);
        // The socket disconnects asynchronously after the result, so this waits. After that the
        // dialog is gone and both listeners are removed.
        await(() -> !UpiSocketManager.getInstance().socket.connected());
        assertNull(BaseProgressActivity.progressDialog);
        assertFalse(UpiSocketManager.getInstance().socket.hasListeners("connect"));
        assertFalse(UpiSocketManager.getInstance().socket.hasListeners("upi-verification-response"));
        assertTrue(events().contains("completed_via_verification_response"));
        // The first analytics line is the connected event, and it carries the merchant key and
        // transaction id given to startSocketEvents.
        JSONObject connected = new JSONObject(eventLines().get(0));
        assertEquals("txn-1", connected.getString("txnid"));
        assertEquals("key-1", connected.getString("merchant_key"));
    }

    @Test
    public void startWithoutSocketIsError() {
        SocketHandler.getInstance().createSocket(payment("https://local host", "300", "5", "5"), activity, listener);
        SocketHandler.getInstance().startSocketEvents("key-1", "txn-1", listener, null);
        // The errors come in order: 1003 from createSocket, then 1004 because startSocketEvents
        // finds no socket.
        assertEquals(Arrays.asList("error 1003 Socket is not created ", "error 1004 Socket is null, please create socket before calling startSocketEvents()"), listener.calls);
    }

    @Test
    public void pushedUpdateEndsInResult() throws Exception {
        SocketPaymentResponse payment = payment(pushUrl, "300", "5", "5");
        start(payment, null);
        awaitEvent("socket_connected");

        // The payment is settled only after connecting, with the clock left still, so the result
        // can only come from the pushed update event.
        settle(pushUrl, payment.getReferenceId(), "success");
        await(() -> !listener.calls.isEmpty());
        assertEquals(Arrays.asList("result " + SUCCESS + " success"), listener.calls);
        assertTrue(events().contains("completed_via_update_event"));
    }

    @Test
    public void pushExpiryFinishesOverHttps() throws Exception {
        // Verification runs every 60 s but the expiry is at 10 s, so the expiry fires first. The
        // server's finish counter then shows exactly one finish request.
        SocketPaymentResponse payment = payment(pushUrl, "10", "60", "5");
        settle(pushUrl, payment.getReferenceId(), "failure");
        start(payment, null);
        awaitEvent("socket_connected");

        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        await(() -> !listener.calls.isEmpty());
        assertEquals(Arrays.asList("result {\"result\":{\"status\":\"failure\"}} failure"), listener.calls);
        assertEquals(1, state(pushUrl, payment.getReferenceId()).getInt("finish"));
        assertTrue(events().contains("finish_using_http"));
    }

    @Test
    public void finishReplyThatIsNotJsonIsError() {
        start(payment(pushUrl, "300", "5", "5"), null);
        // Feeds a non-JSON FINISH reply straight into the manager and expects a single 1003 error.
        UpiSocketManager.getInstance().onPayuNetworkAsyncTaskResponse("Connection refused", "FINISH");
        assertEquals(1, listener.calls.size());
        assertTrue(listener.calls.get(0).startsWith("error 1003 "));
    }

    @Test
    public void refusedWebsocketFallsBackToPolling() throws Exception {
        // Runs against the polling-only server, with verification every 2 s and polling every 1 s.
        SocketPaymentResponse payment = payment(pollingOnlyUrl, "300", "2", "1");
        String id = payment.getReferenceId();
        start(payment, null);
        awaitEvent("socket_disconnected");
        // Ticking lets the polling timers fire. Two verify calls are needed before the alternation
        // below can be checked.
        await(() -> pollingState(id).optJSONArray("verify").length() >= 2, true);
        settle(pollingOnlyUrl, id, "success");
        await(() -> !listener.calls.isEmpty(), true);
        assertEquals(Arrays.asList("result " + SUCCESS + " success"), listener.calls);
        JSONArray verify = pollingState(id).optJSONArray("verify");
        // The server records each verify call's force flag; indices 0, 1, 2, 3 must read false,
        // true, false, true.
        for (int i = 0; i < verify.length(); i++) {
            assertEquals("force on every 2nd request", i % 2 == 1, verify.getBoolean(i));
        }
        assertTrue(events().contains("completed_via_long_polling"));
    }

    @Test
    public void pendingFinishKeepsPolling() throws Exception {
        // An expiry at 2 s brings a finish while the payment is still pending. The later settle
        // must still produce a result, so that finish reply does not stop polling.
        SocketPaymentResponse payment = payment(pollingOnlyUrl, "2", "2", "1");
        String id = payment.getReferenceId();
        start(payment, null);
        await(() -> pollingState(id).optInt("finish") == 1, true);
        settle(pollingOnlyUrl, id, "success");
        await(() -> !listener.calls.isEmpty(), true);
        assertEquals(Arrays.asList("result " + SUCCESS + " success"), listener.calls);
    }

    @Test
    public void progressDialogShowsFramesOrCustomView() throws Exception {
        start(payment(pushUrl, "300", "5", "5"), null);
        ImageView image = BaseProgressActivity.progressDialog.findViewById(R.id.imageView);
        Set<Integer> frames = new HashSet<>();
        // About four seconds of real time, idling the looper every 100 ms so the animation can
        // swap frames; all four drawables must appear.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Drawable frame = image.getDrawable();
            if (frame != null) {
                frames.add(shadowOf(frame).getCreatedFromResId());
            }
            Thread.sleep(100);
        }
        assertEquals(new HashSet<>(Arrays.asList(R.drawable.l_icon1, R.drawable.l_icon2, R.drawable.l_icon3, R.drawable.l_icon4)), frames);
        BaseProgressActivity.progressDialog.setText("Verifying payment");
        TextView description = BaseProgressActivity.progressDialog.findViewById(R.id.dialog_desc);
        assertEquals("Verifying payment", description.getText().toString());

        // Destroys first so the second start builds a new dialog, which must hold the custom view
        // instead of the frame layout.
        SocketHandler.getInstance().onActivityDestroyed(activity);
        TextView custom = new TextView(activity);
        start(payment(pushUrl, "300", "5", "5"), custom);
        assertTrue(BaseProgressActivity.progressDialog.isShowing());
        assertSame(custom, BaseProgressActivity.progressDialog.contentView);
        assertNull(BaseProgressActivity.progressDialog.findViewById(R.id.imageView));
    }

    @Test
    public void nextActivityGetsItsOwnDialog() {
        start(payment(pushUrl, "300", "5", "5"), null);
        // With the first activity finishing, showProgressDialog on another activity must bind a
        // new dialog to it.
        activity.finish();
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        UpiSocketManager.getInstance().showProgressDialog(next);
        assertSame(next, BaseProgressActivity.progressDialog.activity);
        assertTrue(BaseProgressActivity.progressDialog.isShowing());
    }

    @Test
    public void backKeyAsksBeforeCancelling() {
        start(payment(pushUrl, "300", "5", "5"), null);
        // Back hides the progress dialog behind a confirmation. The negative button restores it
        // with no callback. After a second back, the positive button reports cancelled and clears
        // UpiSocketManager.instance.
        pressBack();
        AlertDialog confirmation = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertFalse(BaseProgressActivity.progressDialog.isShowing());
        confirmation.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BaseProgressActivity.progressDialog.isShowing());
        assertTrue(listener.calls.isEmpty());

        pressBack();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("cancelled"), listener.calls);
        assertNull(UpiSocketManager.instance);
    }

    @Test
    public void activityLifecycleDismissesAndTearsDown() throws Exception {
        SocketHandler handler = SocketHandler.getInstance();
        start(payment(pushUrl, "300", "5", "5"), null);
        awaitEvent("socket_connected");
        // Pause and stop each dismiss the dialog and null the static. The dialog is shown again
        // between them so stop has one to dismiss.
        handler.onActivityPaused(activity);
        assertNull(BaseProgressActivity.progressDialog);
        UpiSocketManager manager = UpiSocketManager.getInstance();
        manager.showProgressDialog(activity);
        handler.onActivityStopped(activity);
        assertNull(BaseProgressActivity.progressDialog);

        Recorder replacement = new Recorder();
        // onActivityCreated swaps the listener kept in ListenerHolder for the new one.
        handler.onActivityCreated(activity, replacement);
        assertSame(replacement, ListenerHolder.SINGLETON.listener);

        // Destroy clears the listener without calling it, nulls both handlers and disconnects the
        // socket asynchronously. It also makes getInstance return new singletons.
        handler.onActivityDestroyed(activity);
        assertNull(ListenerHolder.SINGLETON.listener);
        assertTrue(replacement.calls.isEmpty());
        assertNull(manager.pollHandler);
        assertNull(manager.verifyHandler);
        await(() -> !manager.socket.connected());
        assertNotSame(handler, SocketHandler.getInstance());
        assertNotSame(manager, UpiSocketManager.getInstance());
    }

    /**
     * Clears the "created" call from createSocket so tests assert only what startSocketEvents
     * brings.
     */
    private void start(SocketPaymentResponse payment, android.view.View customView) {
        SocketHandler.getInstance().createSocket(payment, activity, listener);
        listener.calls.clear();
        SocketHandler.getInstance().startSocketEvents("key-1", "txn-1", listener, customView);
    }

    private void pressBack() {
        // Only ACTION_DOWN is sent; that alone makes the dialog react, as
        // backKeyAsksBeforeCancelling shows.
        BaseProgressActivity.progressDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static SocketPaymentResponse payment(String url, String pushExpiry, String verificationInterval, String pollInterval) {
        SocketPaymentResponse payment = new SocketPaymentResponse();
        payment.setPushServiceUrl(url);
        // A random id keeps each test's payment state apart on the servers, which live for the
        // whole class.
        payment.setReferenceId("pay-" + UUID.randomUUID());
        payment.setSdkUpiPushExpiry(pushExpiry);
        payment.setSdkUpiVerificationInterval(verificationInterval);
        payment.setUpiServicePollInterval(pollInterval);
        return payment;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        await(condition, false);
    }

    /**
     * Runs what the socket and network threads post to the main thread until the condition holds;
     * with tick, the clock moves on a second each round.
     */
    private static void await(BooleanSupplier condition, boolean tick) throws InterruptedException {
        // Fails after 30 s of real time. With tick, each round sleeps 200 ms but advances the fake
        // clock a full second, so timers run about five times faster than real time.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(tick ? 200 : 50);
            shadowOf(Looper.getMainLooper()).idle();
            if (tick) {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            }
        }
    }

    private void awaitEvent(String event) throws InterruptedException {
        await(() -> events().contains(event));
    }

    private List<String> eventLines() {
        try {
            // The analytics stub appends each event as a line to this file. Before any event the
            // file does not exist and the list is empty.
            File file = new File(activity.getFilesDir(), "local_cache_analytics");
            return file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<>();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (String line : eventLines()) {
            // Keeps only the event_value, e.g. {"event_value":"socket_connected",...} gives
            // socket_connected; a line without one stays whole.
            events.add(line.replaceAll(".*\"event_value\":\"([^\"]*)\".*", "$1"));
        }
        return events;
    }

    private static String startServer(String port, boolean pollingOnly) throws Exception {
        // Runs node server.js from push.dir, logging to target/push-server-<port>.log, with
        // push.cert handed over as PUSH_CERT.
        ProcessBuilder builder = new ProcessBuilder("node", "server.js").directory(new File(System.getProperty("push.dir"))).redirectErrorStream(true)
                .redirectOutput(new File("target/push-server-" + port + ".log"));
        builder.environment().put("PUSH_PORT", port);
        builder.environment().put("PUSH_CERT", System.getProperty("push.cert"));
        builder.environment().put("PUSH_POLLING_ONLY", pollingOnly ? "1" : "0");
        Process server = builder.start();
        servers.add(server);
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Retries a plain TCP connect every 100 ms until the port accepts. It fails if the
            // process exits or 30 s pass.
            try (Socket probe = new Socket("localhost", Integer.parseInt(port))) {
                return "https://localhost:" + port;
            } catch (IOException e) {
                assertTrue("push service stand-in did not start", server.isAlive() && System.currentTimeMillis() < end);
                Thread.sleep(100);
            }
        }
    }

    private static JSONObject call(String method, String url, String body) throws Exception {
        // The cast requires an https URL. An error status makes getInputStream throw, and a
        // successful reply must be JSON.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void settle(String url, String id, String status) throws Exception {
        call("POST", url + "/payments/" + id + "/settle", "{\"status\":\"" + status + "\"}");
    }

    private static JSONObject state(String url, String id) throws Exception {
        return call("GET", url + "/payments/" + id, null);
    }

    /**
     * Turns checked exceptions into IllegalStateException so it can run inside the BooleanSupplier
     * lambdas.
     */
    private static JSONObject pollingState(String id) {
        try {
            return state(pollingOnlyUrl, id);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Logs each callback as one string. getSocketResult keeps only failureResponse and errorMsg,
     * ignoring successResponse and isSuccessful.
     */
    private static class Recorder implements PayUSocketEventListener {
        final List<String> calls = new ArrayList<>();

        @Override
        public void getSocketResult(String successResponse, String failureResponse, String errorMsg, boolean isSuccessful) {
            calls.add("result " + failureResponse + " " + errorMsg);
        }

        @Override
        public void errorReceived(int errorCode, String errorMsg) {
            calls.add("error " + errorCode + " " + errorMsg);
        }

        @Override
        public void transactionCancelled() {
            calls.add("cancelled");
        }

        @Override
        public void onSocketCreated() {
            calls.add("created");
        }
    }
}
