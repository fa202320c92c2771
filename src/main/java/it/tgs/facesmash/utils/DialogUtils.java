/*
 * Builds and shows the app's AlertDialogs, returning each shown dialog so the caller can dismiss
 * it. The generic-error and connection alerts offer only the ok button. The login, registration
 * and rate dialogs start an activity from their positive button. The rate dialog also records the
 * answer through PreferencesManager.
 */
package it.tgs.facesmash.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import it.tgs.facesmash.R;
import it.tgs.facesmash.activity.LoginActivity;

/**
 * The app's standard dialogs.
 */
public class DialogUtils {

    public static AlertDialog showAlert(Context context, int title, int message, DialogInterface.OnClickListener positive,
                                        DialogInterface.OnClickListener negative, DialogInterface.OnClickListener neutral) {
        // A title resource of 0 stands for no title and is passed on as null; the message id is
        // always resolved, so it must be a valid resource.
        return showAlert(context, title == 0 ? null : context.getString(title), context.getString(message), positive, negative, neutral);
    }

    /**
     * A null title leaves the dialog without one; each button is shown only with its listener.
     */
    public static AlertDialog showAlert(Context context, String title, String message, DialogInterface.OnClickListener positive,
                                        DialogInterface.OnClickListener negative, DialogInterface.OnClickListener neutral) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message);
        // Button labels are fixed to the ok, cancel and no strings, whatever each listener does.
        if (positive != null) builder.setPositiveButton(R.string.ok, positive);
        if (negative != null) builder.setNegativeButton(R.string.cancel, negative);
        if (neutral != null) builder.setNeutralButton(R.string.no, neutral);
        return builder.show();
    }

    public static AlertDialog showGenericError(Context context) {
        // A null listener on the ok button just closes the dialog.
        return new AlertDialog.Builder(context).setTitle(R.string.generic_error_title)
                .setMessage(R.string.generic_error_message).setPositiveButton(R.string.ok, null).show();
    }

    public static AlertDialog showInternetAlert(Context context) {
        // Same single-button form as the generic error, with the no-connection strings.
        return new AlertDialog.Builder(context).setTitle(R.string.no_connection_title)
                .setMessage(R.string.no_connection_message).setPositiveButton(R.string.ok, null).show();
    }

    /**
     * Tells that the action needs a login, and offers it.
     */
    public static AlertDialog showRequiredLoginDialog(final Context context) {
        return new AlertDialog.Builder(context).setMessage(R.string.login_required)
                .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The context is captured as final so that the anonymous listener can
                        // start LoginActivity from it when the login button is pressed.
                        context.startActivity(LoginActivity.newIntent(context));
                    }
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Offers to log in or register, with the given login intent.
     */
    public static AlertDialog showRegistrationDialog(final Activity activity, final Intent loginIntent) {
        return new AlertDialog.Builder(activity).setMessage(R.string.registration_required)
                .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The caller chooses which login intent to start, whereas
                        // showRequiredLoginDialog always opens LoginActivity.
                        activity.startActivity(loginIntent);
                    }
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Asks for a rating. Either answer is recorded, so the dialog is not asked again; a yes opens
     * the store page.
     */
    public static AlertDialog showRateDialog(final Activity activity) {
        return new AlertDialog.Builder(activity).setTitle(R.string.rate_app).setMessage(R.string.rate_app_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Records the rating before starting the store intent, so the preference
                        // is already set even if that start throws.
                        PreferencesManager.getInstance(activity).setRateApp();
                        activity.startActivity(IntentUtils.getRateAppIntent(activity));
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A no is recorded in the same way as a yes; only the neutral later
                        // button, which has a null listener, leaves the preference untouched.
                        PreferencesManager.getInstance(activity).setRateApp();
                    }
                })
                .setNeutralButton(R.string.later, null).show();
    }
}
