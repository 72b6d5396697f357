/*
 * Runs the example activity under Robolectric until it ends or a deadline passes, then drives it
 * through pause, stop and destroy. Each round sleeps 100 ms of real time and then runs 100 ms of
 * main-looper clock, so delayed work the library posts fires roughly on schedule.
 */
package com.payu.socketverification.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Hosts PaymentAppActivity under Robolectric, with the clock moving along with real time, until a
 * result or a cancellation arrives, or the push expiry has passed.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws InterruptedException {
        ActivityController<PaymentAppActivity> controller = Robolectric.buildActivity(PaymentAppActivity.class).setup();
        PaymentAppActivity activity = controller.get();
        // The deadline is the push expiry plus five seconds of slack; with the default "30" that
        // is 35 s from now.
        long end = System.currentTimeMillis() + (Long.parseLong(System.getProperty("example.pushExpiry", "30")) + 5) * 1000;
        while (!activity.ended && !activity.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        if (!activity.ended) {
            System.out.println("no result by the push expiry");
        }
        controller.pause().stop().destroy();
    }
}
