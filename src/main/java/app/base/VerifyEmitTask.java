/*
 * Performs one poll on the UI thread: it emits an upi-verification request with the payment's
 * reference id and then posts the manager's pollTask again. In this way PollTask and this class
 * form a loop.
 */
package app.base;

public class VerifyEmitTask implements Runnable {
    public final PollTask pollTask;

    public VerifyEmitTask(PollTask pollTask) {
        this.pollTask = pollTask;
    }

    @Override
    public void run() {
        if (this.pollTask.manager.socket != null) {
            // paymentResponse is dereferenced here, so it must be set whenever the socket is
            // non-null.
            this.pollTask.manager.socket.emit("upi-verification", this.pollTask.manager.paymentResponse.getReferenceId());
        }
        // Reschedules every verificationIntervalSeconds (5 s = 5000 ms) until removeCallbacks
        // nulls pollHandler.
        if (this.pollTask.manager.pollHandler != null && this.pollTask.manager.pollTask != null) {
            this.pollTask.manager.pollHandler.postDelayed(this.pollTask.manager.pollTask, 1000 * UpiSocketManager.SocketTimeouts.verificationIntervalSeconds);
        }
    }
}
