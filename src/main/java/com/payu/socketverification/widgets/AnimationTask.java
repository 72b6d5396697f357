/*
 * Timer task that drives the dialog's frame animation: each tick posts a FrameUpdater to the UI
 * thread of the dialog's activity, and skips that tick when the activity is null, finishing or
 * destroyed.
 */
package com.payu.socketverification.widgets;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.TimerTask;

public class AnimationTask extends TimerTask {
    public final PayUProgressDialog dialog;
    public final Drawable[] drawables;
    public final ImageView view;
    /**
     * Starts at -1 so the first increment shows frame 0.
     */
    public int frameIndex = -1;

    public AnimationTask(PayUProgressDialog dialog, Drawable[] drawables, ImageView view) {
        this.dialog = dialog;
        this.drawables = drawables;
        this.view = view;
    }

    @Override
    public synchronized void run() {
        if (dialog.activity != null && !dialog.activity.isFinishing() && !dialog.activity.isDestroyed()) {
            dialog.activity.runOnUiThread(new FrameUpdater(this));
        }
    }
}
