/*
 * Builds and shows alert dialogs and a spinner progress dialog for an AppCompatActivity, and
 * dismisses each one when that activity is destroyed. Every show method creates its dialog and
 * passes it to bindDialogToLifecycle, which adds a lifecycle observer and a dismiss listener that
 * removes the observer again. Only then does the method show the dialog, and only if the activity
 * is not finishing. The static progressDialog field is state shared by showProgressDialog,
 * dismissProgressDialog and that dismiss listener.
 */
package app.core;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import in.speedvpn.my.R;

public class DialogUtil {

    /**
     * Holds only the latest progress dialog; showProgressDialog overwrites it without dismissing
     * an earlier one, which then can no longer be reached through dismissProgressDialog.
     */
    private static ProgressDialog progressDialog;

    /**
     * Does nothing when no progress dialog is tracked; once it is dismissed, the listener set in
     * bindDialogToLifecycle resets the field to null.
     */
    public static void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private static void dismissOnDestroy(Dialog dialog, LifecycleOwner owner, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            // Skips dialogs that were never shown or are already closed, such as one built while
            // the activity was finishing.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    // Closes the dialog when the owner is destroyed; the observer is removed again once the dialog is dismissed
    private static void bindDialogToLifecycle(Dialog dialog, LifecycleOwner lifecycleOwner) {

        // The observer is kept in a variable so the dismiss listener can remove this same
        // instance.
        LifecycleObserver observer = (LifecycleEventObserver) (owner, event) -> {
            dismissOnDestroy(dialog, owner, event);
        };
        lifecycleOwner.getLifecycle().addObserver(observer);

        // Replaces any dismiss listener already set on the dialog.
        dialog.setOnDismissListener(dialogInterface -> {
            removeLifecycleObserver(lifecycleOwner, observer, dialogInterface);
            // Identity check, so when an older progress dialog closes after a newer one was shown,
            // the newer one stays tracked.
            if (dialog == progressDialog) progressDialog = null;
        });
    }

    public static void showDialogWithButtons(AppCompatActivity activity,
                                             String header,
                                             String positiveButtonText,
                                             DialogInterface.OnClickListener positiveListener,
                                             String negativeButtonText,
                                             DialogInterface.OnClickListener negativeListener,
                                             boolean dismissOnOutsideTouch) {
        // dismissOnOutsideTouch goes to setCancelable, which governs the back key as well as
        // outside touches.
        final Dialog dialog = new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                .setCancelable(dismissOnOutsideTouch)
                .setMessage(header)
                .setPositiveButton(positiveButtonText, positiveListener)
                .setNegativeButton(negativeButtonText, negativeListener).create();

        bindDialogToLifecycle(dialog, activity);

        // For a finishing activity the dialog is built and bound but not shown.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    public static void showDialogWithButton(AppCompatActivity activity,
                                            String header,
                                            String buttonText,
                                            DialogInterface.OnClickListener positiveListener,
                                            boolean cancelable) {
        final Dialog dialog = new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                .setCancelable(cancelable)
                .setMessage(header)
                .setPositiveButton(buttonText, positiveListener)
                .create();

        bindDialogToLifecycle(dialog, activity);

        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    public static void showOkDialog(AppCompatActivity activity,
                                    String header,
                                    boolean cancelable) {
        // The OK button only dismisses the dialog; no caller callback runs.
        final Dialog dialog = new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                .setCancelable(cancelable)
                .setMessage(header)
                .setPositiveButton("OK", DialogUtil::dismissDialog)
                .create();

        bindDialogToLifecycle(dialog, activity);

        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    public static void showDialogWithMessage(AppCompatActivity activity,
                                             String header,
                                             String message,
                                             String buttonText,
                                             DialogInterface.OnClickListener positiveListener,
                                             boolean cancelable) {
        // The message argument becomes the title and header becomes the body text.
        final Dialog dialog = new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                .setCancelable(cancelable)
                .setTitle(message)
                .setMessage(header)
                .setPositiveButton(buttonText, positiveListener)
                .create();

        bindDialogToLifecycle(dialog, activity);

        if (!activity.isFinishing()) {
            dialog.show();
        }

    }

    public static void showProgressDialog(AppCompatActivity activity,
                                          String text,
                                          boolean cancelable) {
        progressDialog = new ProgressDialog(activity);

        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(cancelable);
        progressDialog.setMessage(text);

        bindDialogToLifecycle(progressDialog, activity);

        if (!activity.isFinishing()) {
            progressDialog.show();
        }
    }

    private static void removeLifecycleObserver(LifecycleOwner owner, LifecycleObserver observer, DialogInterface dialogInterface) {
        owner.getLifecycle().removeObserver(observer);
    }

    /**
     * Has the OnClickListener shape so it can be passed as a method reference; the button index is
     * ignored.
     */
    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

}
