/*
 * Cancelable progress dialog that shows either a caller-supplied view or a default layout with a
 * description text and an image view. setPayUDialogSettings starts a Timer that runs an
 * AnimationTask every 500 ms, cycling four drawables through the content view's image view, and
 * cancels that timer when the dialog is dismissed. The animation reads the activity field, so the
 * context given to the constructor must be an Activity.
 */
package com.payu.socketverification.widgets;

import app.util.PaymentUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.payu.socketverification.R;

import java.util.Timer;

public class PayUProgressDialog extends Dialog {
    public Timer timer = null;
    public TextView descriptionText;
    public View contentView = null;
    public Activity activity;
    public PaymentUtils timerHelper;

    public PayUProgressDialog(Context mContext, View view) {
        super(mContext, R.style.payu_progress_dialog);
        // The cast throws ClassCastException when the context is not an Activity.
        this.activity = (Activity) mContext;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // If there's a need to pass custom view
        if (view != null) {
            this.contentView = view;
            // A view that still has a parent is detached first, because Android rejects adding a
            // view that already has one.
            if (this.contentView.getParent() != null) {
                ((ViewGroup) this.contentView.getParent()).removeView(this.contentView);
            }
            this.setContentView(contentView);
        } else {
            contentView = inflater.inflate(R.layout.cb_prog_dialog_upisdk, null, false);
            this.setContentView(contentView);
            // This field is set only in this branch, so setText works only when no custom view was
            // passed.
            this.descriptionText = contentView.findViewById(R.id.dialog_desc);

        }
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(false);
    }

    public void setPayUDialogSettings(Context context) {
        timerHelper = new PaymentUtils();
        Drawable[] drawables = new Drawable[]{
                getDrawableCompat(context.getApplicationContext(), R.drawable.l_icon1),
                getDrawableCompat(context.getApplicationContext(), R.drawable.l_icon2),
                getDrawableCompat(context.getApplicationContext(), R.drawable.l_icon3),
                getDrawableCompat(context.getApplicationContext(), R.drawable.l_icon4)
        };
        ImageView view = contentView.findViewById(R.id.imageView);
        // The previous timer, null on the first call, goes to cancelTimer before the field is
        // replaced.
        timerHelper.cancelTimer(timer);
        timer = new Timer();
        // The first frame runs after no delay and then every 500 ms, so four frames make a
        // two-second cycle.
        timer.scheduleAtFixedRate(new AnimationTask(this, drawables, view), 0, 500);
        this.setOnDismissListener(new OnDismissListener() {
            // This will make sure to cancel the timer when the dialog is dismissed
            @Override
            public void onDismiss(DialogInterface dialog) {
                timerHelper.cancelTimer(timer);
            }
        });
    }

    public void setText(String dialogText) {
        descriptionText.setText(dialogText);
    }

    public final Drawable getDrawableCompat(Context context, int resourceId) {
        // Uses the theme-aware getDrawable overload on API 21 and above, and the single-argument
        // one below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getResources().getDrawable(resourceId, context.getTheme());
        } else {
            return context.getResources().getDrawable(resourceId);
        }
    }
}
