/*
 * Runs on the UI thread and moves the shared animation task to the next drawable, wrapping to the
 * first after the last, then swaps that drawable into the image view.
 */
package com.payu.socketverification.widgets;

public class FrameUpdater implements Runnable {
    public final AnimationTask animationTask;

    public FrameUpdater(AnimationTask animationTask) {
        this.animationTask = animationTask;
    }

    @Override
    public void run() {
        if (animationTask.dialog.activity != null) {
            animationTask.frameIndex++;
            // With four drawables the index goes 0, 1, 2, 3, then 4 resets it to 0.
            if (animationTask.frameIndex >= animationTask.drawables.length) {
                animationTask.frameIndex = 0;
            }
            animationTask.view.setImageBitmap(null); // clear the old image first
            animationTask.view.destroyDrawingCache();
            animationTask.view.refreshDrawableState();
            animationTask.view.setImageDrawable(animationTask.drawables[animationTask.frameIndex]);
        }
    }
}
