/*
 * Shows a non-cancellable progress dialog for an activity and asks for confirmation before
 * cancelling the transaction. showProgressDialog builds or reuses the shared dialog, shows it, and
 * makes the back key dismiss it and open showCancelConfirmation. Ok there calls the subclass's
 * onTranscationCancelled, while Cancel shows the progress dialog again. hideProgressDialog
 * dismisses the dialog and drops the shared reference.
 */
package app.base;

import app.util.DebugLog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.payu.socketverification.R;
import com.payu.socketverification.widgets.PayUProgressDialog;

public abstract class BaseProgressActivity {


        /**
         * Called when the user confirms Ok in the cancel prompt.
         */
        public abstract void onTranscationCancelled();

        /**
         * Static, so one dialog is shared across instances and stays tied to the activity it was
         * built with until hideProgressDialog clears it or another activity shows it.
         */
        public static PayUProgressDialog progressDialog;
        /**
         * Passed to the dialog constructor; when null, the dialog gets its default settings
         * instead. A change only takes effect once a new dialog is built.
         */
        public View customView;


        public void showProgressDialog(final Activity activity) {
            DebugLog.logVerbose("Showing Progress Bar");
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                // Reuses the shared dialog only when it was built for this same activity;
                // otherwise a new one is built with the current custom view.
                if (progressDialog == null || progressDialog.activity != activity) {
                    progressDialog = new PayUProgressDialog(activity, customView);

                }


                progressDialog.setCancelable(false);
                DebugLog.logVerbose("Progress Dialog " + progressDialog);

                if (customView == null) {
                    progressDialog.setPayUDialogSettings(activity);
                }

                DebugLog.logVerbose("Progress Dialog showing" + progressDialog);

                // Skips a dialog already on screen, so a repeat call neither shows it twice nor
                // attaches the key listener again.
                if ((progressDialog != null) && !progressDialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed()) {
                    try {

                        progressDialog.show();
                    } catch (WindowManager.BadTokenException e) {
                        if (e.getMessage() != null) {
                            DebugLog.logVerbose("Catched Exception " + e.getMessage());
                        }
                    }

                    progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                            // Returning true for every key means the dialog never handles keys
                            // itself; only back does anything.
                            if (keyCode == KeyEvent.KEYCODE_BACK) {

                                dialog.dismiss();
                                showCancelConfirmation(activity);
                            }
                            return true;
                        }
                    });
                }
            }
        }


        public void hideProgressDialog(final Activity activity) {
            if (progressDialog != null && progressDialog.isShowing() && !activity.isDestroyed()) {
                progressDialog.dismiss();
            }
            // Cleared even when nothing was showing, so the next dialog shown is newly built.
            progressDialog = null;
        }

        public View getProgressDialogCustomView() {
            return customView;
        }

        public void setProgressDialogCustomView(View customView) {
            this.customView = customView;
        }


        public final void showCancelConfirmation(final Activity activity) {
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.payu_network_dialog);
                builder.setCancelable(false);
                builder.setMessage("Do you really want to cancel the transaction ?");
                builder.setPositiveButton("Ok", new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onTranscationCancelled();
                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton("Cancel", new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The dismissed dialog is still referenced, so the same instance is shown
                        // again for this activity.
                        showProgressDialog(activity);
                    }
                });

                builder.show();
            }
        }

}
