package com.zenlerel.ratedialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatRatingBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zenlerel.R;
import com.zenlerel.util.AppID;

/**
 * 5 Stars dialog
 * This class is used to show a simple 5 Stars dialog.
 * Usually, you use this class in your {@link android.app.Activity#onResume()} method:
 * <pre>
 * new FiveStarsDialog(this, supportEmail)
 * .setRateText("...")
 * .showAfter(5);
 * </pre>
 */
public class FiveStarsDialog implements DialogInterface.OnClickListener {

    private static final String DEFAULT_TEXT = "How much do you love our app?";
    private static final String DEFAULT_TITLE = "Rate this app";

    /**
     * Set in the default preferences once the user has rated or chosen Never; show() then shows
     * nothing.
     */
    public static final String SP_DISABLED = "disabled";
    /**
     * Start counter in the default preferences. showAfter increments it and the Not now button
     * resets it to 0.
     */
    private static final String SP_NUM_OF_ACCESS = "numOfAccess";
    private final Context context;
    private boolean isForceMode = false;
    private AlertDialog alertDialog;
    private NegativeReviewListener negativeReviewListener;
    private SharedPreferences sharedPrefs;
    private String rateText = null;
    private boolean showNever = false;
    private String supportEmail;
    private String title = null;
    /**
     * Ratings at or below this count as negative. With the default 4, only 5 stars counts as
     * positive.
     */
    private int upperBound = 4;
    private ReviewListener reviewListener;
    private AppCompatRatingBar ratingBar;
    private TextView contentTextView;
    private View dialogView;

    /**
     * Sole Constructur
     *
     * @param context      Context
     * @param supportEmail Support e-mail
     */
    public FiveStarsDialog(Context context, String supportEmail) {
        this.context = context;
        this.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.supportEmail = supportEmail;
    }

    /**
     * Build rate dialog
     */
    private void build() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
        dialogView = LayoutInflater.from(context).inflate(R.layout.stars, null);
        // A null title or text falls back to the defaults.
        String tempTitle = (title == null ? DEFAULT_TITLE : title);
        String tempText = (rateText == null ? DEFAULT_TEXT : rateText);
        contentTextView = dialogView.findViewById(R.id.text_content);
        contentTextView.setText(tempText);
        ratingBar = dialogView.findViewById(R.id.ratingBar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // In force mode, a rating above the bound reports the rating and closes the dialog
                // without an OK press.
                if (isForceMode && (rating > upperBound)) {
                    if (reviewListener != null)
                        reviewListener.onReview((int) ratingBar.getRating());
                    if (alertDialog != null)
                        alertDialog.hide();
                }
            }
        });
        // The Never button only sets dnt_show_star in the default preferences.
        if (showNever) {
            alertDialog = builder
                    .setTitle(tempTitle)
                    .setView(dialogView)
                    .setNegativeButton(R.string.not_now, this)
                    .setPositiveButton(R.string.ok, this)
                    .setNeutralButton(R.string.never, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                            editor.putBoolean("dnt_show_star", true);
                            editor.apply();
                        }
                    })
                    .create();
        } else {
            alertDialog = builder
                    .setTitle(tempTitle)
                    .setView(dialogView)
                    .setNegativeButton(R.string.not_now, this)
                    .setPositiveButton(R.string.ok, this)
                    .create();
        }
    }

    private void disable() {
        SharedPreferences.Editor spe = sharedPrefs.edit();
        spe.putBoolean(SP_DISABLED, true);
        spe.apply();
    }

    /**
     * Tries the store app's market: scheme first and falls back to the web page if no activity
     * handles it.
     */
    private void openMarket() {
        String appId = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appId)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appId)));
        }
    }

    /**
     * The recipient goes in EXTRA_EMAIL because the mailto: data has no address. The subject
     * carries app, device and rating for triage, e.g. "... Rating (2)".
     */
    private void sendEmail(String message, int starsNumber) {
        Intent i = new Intent(Intent.ACTION_SENDTO);
        i.setData(Uri.parse("mailto:"));
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmail});
        i.putExtra(Intent.EXTRA_SUBJECT,
                "App (" + context.getPackageName() + "), "
                        + "App ver (" + AppID.getAppVersion(context) + "), "
                        + "Device (" + AppID.getDeviceName() + "), "
                        + "Android ver (" + AppID.getAndroidVersion() + "), "
                        + "Rating (" + starsNumber
                        + ")");
        i.putExtra(Intent.EXTRA_TEXT, message);

        context.startActivity(Intent.createChooser(i, context.getString(R.string.send)));
    }

    /**
     * Rebuilds the dialog each time, replacing ratingBar and alertDialog, which onClick reads.
     */
    private void show() {
        boolean disabled = sharedPrefs.getBoolean(SP_DISABLED, false);
        if (disabled)
            return;
        build();
        alertDialog.show();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int btn) {

        switch (btn) {

            case AlertDialog.BUTTON_POSITIVE:
                // Truncates half stars, e.g. 3.5 becomes 3.
                final int rating = (int) ratingBar.getRating();
                // No star picked: nothing is stored and no listener fires.
                if (rating == 0)
                    return;
                // Negative path: without a negative listener, a feedback mail dialog is shown,
                // except in force mode. Sending from it sets dnt_show_star.
                if (rating <= upperBound) {
                    if (negativeReviewListener == null && !isForceMode) {
                        final View mailView = LayoutInflater.from(context).inflate(R.layout.dialog_send_mail, null);
                        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
                        builder.setTitle(R.string.what_you_didnt_like);
                        builder.setView(mailView);
                        builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FiveStarsDialog.this.sendEmail(((EditText) mailView.findViewById(R.id.mssg_text_dialog)).getText().toString(), rating);
                                SharedPreferences.Editor editor = sharedPrefs.edit();
                                editor.putBoolean("dnt_show_star", true);
                                editor.apply();
                            }
                        });
                        builder.create();
                        builder.show();
                    } else if (negativeReviewListener != null) {
                        negativeReviewListener.onNegativeReview((int) ratingBar.getRating());
                    }
                } else if (!isForceMode) {
                    openMarket();
                }
                // Any non-zero rating disables the dialog, whichever path was taken.
                disable();
                // Only ratings strictly above upperBound reach the review listener.
                if (rating > upperBound && reviewListener != null) {
                    reviewListener.onReview(rating);
                }
                break;
            case AlertDialog.BUTTON_NEUTRAL:
                disable();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean("dnt_show_star", true);
                editor.apply();
                break;
            // Resetting to 0 makes showAfter count from the start again, so the dialog can
            // reappear on later starts.
            case AlertDialog.BUTTON_NEGATIVE:
                editor = sharedPrefs.edit();
                editor.putInt(SP_NUM_OF_ACCESS, 0);
                editor.apply();
                break;
        }

        alertDialog.hide();
    }

    /**
     * To force the user to put a 5 stars a positive review.
     * When forced, no negative dialog will be shown, and the positive review
     * listener must be set using {@link #setReviewListener(ReviewListener)}.
     * Once rated ... done (you lose!).
     *
     */
    public FiveStarsDialog setForceMode(boolean forceMode) {
        isForceMode = forceMode;
        return this;
    }

    /**
     * Set the listener for users <b>not</b> satisfied with your app
     *
     * @param listener Negative review listener
     */
    public FiveStarsDialog setNegativeReviewListener(NegativeReviewListener listener) {
        this.negativeReviewListener = listener;
        return this;
    }

    /**
     * Set the text which is shown to user.
     *
     * @param rateText Rate text for content text view
     */
    public FiveStarsDialog setRateText(String rateText) {
        this.rateText = rateText;
        return this;
    }

    /**
     * Set the listener for users satisfied with your app (e.g. rating > upperBound)
     *
     * @param listener Review listener
     */
    public FiveStarsDialog setReviewListener(final ReviewListener listener) {
        this.reviewListener = listener;
        return this;
    }

    /**
     * Set the support e-mail address
     *
     * @param newEmail Support e-mail address
     */
    public FiveStarsDialog setSupportEmail(String newEmail) {
        this.supportEmail = newEmail;
        return this;
    }

    /**
     * Set the rate dialog title
     *
     * @param title Dialog title
     */
    public FiveStarsDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Set the limit for showing the positive review UI to the user.
     *
     * @param bound Upper bound
     */
    public FiveStarsDialog setUpperBound(int bound) {
        this.upperBound = bound;
        return this;
    }

    /**
     * Counts this start and shows the dialog once the number of starts has reached
     * {@code times}, or always if {@code times} is -1.
     *
     * @param times Number of app starts
     */
    public void showAfter(int times) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Counted and stored on every call, even when the dialog is not shown. With times 3 it
        // shows from the third start on; with -1 it always shows.
        int numOfStarts = sharedPrefs.getInt(SP_NUM_OF_ACCESS, 0) + 1;
        editor.putInt(SP_NUM_OF_ACCESS, numOfStarts);
        editor.apply();

        if ((times == -1) || (numOfStarts >= times))
            show();
    }

    /**
     * Whether to show never button
     *
     * @return this dialog
     */
    public FiveStarsDialog showNeverButton(boolean showNever) {
        this.showNever = showNever;
        return this;
    }


}
