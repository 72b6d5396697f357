/*
 * Timer step of the verification loop: while the manager's activity is alive, it moves the
 * emit-and-reschedule work onto that activity's UI thread, and otherwise the loop stops.
 */
package app.base;

public class PollTask implements Runnable {
    public final UpiSocketManager manager;

    public PollTask(UpiSocketManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (this.manager.activity != null && !this.manager.activity.isFinishing() && !this.manager.activity.isDestroyed()) {
            this.manager.activity.runOnUiThread(new VerifyEmitTask(this));
        }
    }
}
