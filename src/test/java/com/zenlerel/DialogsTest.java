/*
 * Robolectric tests of the exit dialog and the FiveStarsDialog rating flow, run on a bare resumed
 * Activity whose default preferences the dialogs share. Each test shows a dialog, either with
 * showAfter or through MainActivity's back. It then drives the dialog with button clicks or
 * synthetic touches on the rating bar. Finally it checks the started intents, the list of reviews
 * and the flags written to preferences. The main looper is idled after clicks so posted work runs
 * before the asserts, and StartApp.close after each test ends whatever launch started.
 */
package com.zenlerel;

import static com.zenlerel.StartApp.giveDevice;
import static com.zenlerel.StartApp.launch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zenlerel.ratedialog.FiveStarsDialog;
import com.zenlerel.ratedialog.NegativeReviewListener;
import com.zenlerel.ratedialog.ReviewListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * setup takes the activity through create, start and resume, so dialogs have a window to
     * attach to. JUnit builds a new instance for each test, so each test gets a fresh activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    /**
     * Positive listeners add the rating and the negative listener adds its negation, so one list
     * tells the two paths apart.
     */
    private final List<Integer> reviews = new ArrayList<>();

    @After
    public void after() {
        StartApp.close();
    }

    /**
     * The cast holds only for the rate and mail dialogs. The exit dialog is read as a plain Dialog
     * instead.
     */
    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The click's effects are posted to the main looper; idling runs them before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Shows the dialog and gives it the rating, then OK.
     */
    private static AlertDialog rate(FiveStarsDialog stars, int rating) {
        stars.showAfter(-1);
        AlertDialog dialog = latest();
        tapStars(dialog, rating);
        return dialog;
    }

    /**
     * Taps the rating's star, then OK.
     */
    private static void tapStars(AlertDialog dialog, int rating) {
        // Idling lets the dialog lay out first, so the bar's width is not zero when the touch is
        // aimed.
        shadowOf(Looper.getMainLooper()).idle();
        RatingBar bar = dialog.findViewById(R.id.ratingBar);
        // Aims 0.3 of a star left of the target star's right edge, inside the padded track. With a
        // 500 px track and no padding, rating 5 gives x = 500 × 4.7 / 5 = 470.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * (rating - 0.3f) / 5;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 100 ms apart, make a tap that the RatingBar turns
        // into a rating.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        // Fails here if the tap landed on another star, not at a later, less clear assert.
        assertEquals(rating, bar.getRating(), 0);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    private final ReviewListener reviewListener = new ReviewListener() {
        @Override
        public void onReview(int rating) {
            reviews.add(rating);
        }
    };

    @Test
    public void backAsksBeforeExitAndRateOpensTheRateDialogUntilNeverOrARating() {
        giveDevice(true, true);
        Activity main = launch();
        // Back on MainActivity brings up the exit dialog, which is then the latest dialog.
        main.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        exit.findViewById(R.id.rate_button).performClick();
        assertFalse(exit.isShowing());
        AlertDialog rate = latest();
        assertTrue(rate.isShowing());
        // The neutral button is the never button.
        click(rate, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(prefs.getBoolean("dnt_show_star", false));

        main.onBackPressed();
        exit = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, exit.findViewById(R.id.rate_button).getVisibility());
        // Back on the dialog only cancels it; the activity keeps running.
        exit.onBackPressed();
        assertFalse(exit.isShowing());
        assertFalse(main.isFinishing());

        // With the never flag removed, Rate shows again. A five-star rating then hides it through
        // the rating's own flag.
        prefs.edit().remove("dnt_show_star").commit();
        main.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.rate_button).performClick();
        tapStars(latest(), 5);
        main.onBackPressed();
        exit = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, exit.findViewById(R.id.rate_button).getVisibility());
        exit.findViewById(R.id.exit_button).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void fiveStarsOpenTheStoreOnceAndReachTheReviewListener() {
        FiveStarsDialog stars = new FiveStarsDialog(activity, "help@example.org")
                .setTitle("Rate the light").setRateText("Bright enough?").setReviewListener(reviewListener);
        // -1 shows the dialog on the first call, unlike the counted showAfter(3) in the last test.
        stars.showAfter(-1);
        assertEquals("Rate the light", ((TextView) latest().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Bright enough?", ((TextView) latest().findViewById(R.id.text_content)).getText().toString());
        AlertDialog shown = rate(stars, 5);
        // Robolectric does not yet check whether anything resolves the intent, so the market: link
        // is the one started.
        assertEquals(Uri.parse("market://details?id=com.zenlerel"), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(List.of(5), reviews);
        // A rated dialog does not show again; the latest dialog is still the closed one.
        stars.showAfter(-1);
        assertSame(shown, latest());
        assertFalse(shown.isShowing());

        // Without a store app, the web page.
        prefs.edit().clear().commit();
        // From here on, startActivity fails for intents nothing resolves. The store link fails,
        // and only the web intent registered below can open.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.zenlerel"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        rate(stars, 5);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void lowRatingsSendFeedbackByMailOrToTheNegativeListener() {
        // The later address replaces the constructor's, as the EXTRA_EMAIL assert shows.
        FiveStarsDialog stars = new FiveStarsDialog(activity, "old@example.org").setSupportEmail("help@example.org");
        // A two-star rating opens the feedback mail dialog instead of the store.
        rate(stars, 2);
        AlertDialog mail = latest();
        ((EditText) mail.findViewById(R.id.mssg_text_dialog)).setText("Too dim");
        click(mail, AlertDialog.BUTTON_POSITIVE);
        // The send intent arrives wrapped in a chooser, under EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        assertArrayEquals(new String[]{"help@example.org"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject joins the package, AppID's version, device and Android strings, and the
        // rating. The device and Android parts depend on the runtime, so they are matched loosely.
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).matches(
                "App \\(com\\.zenlerel\\), App ver \\(1\\.0\\), Device \\(.+\\), Android ver \\(.+\\), Rating \\(2\\)"));
        assertEquals("Too dim", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(prefs.getBoolean("dnt_show_star", false));

        prefs.edit().clear().commit();
        // With a negative listener set, a low rating goes to it and no mail dialog is built.
        stars.setNegativeReviewListener(new NegativeReviewListener() {
            @Override
            public void onNegativeReview(int rating) {
                reviews.add(-rating);
            }
        });
        AlertDialog dialog = rate(stars, 3);
        assertEquals(List.of(-3), reviews);
        assertSame(dialog, latest());
    }

    @Test
    public void forceModeClosesOnlyOnARatingAboveTheUpperBound() {
        new FiveStarsDialog(activity, "help@example.org").setForceMode(true).setUpperBound(3)
                .setReviewListener(reviewListener).showAfter(-1);
        AlertDialog dialog = latest();
        RatingBar bar = dialog.findViewById(R.id.ratingBar);
        // In force mode a rating set on the bar acts without OK. A rating of 3 is not above the
        // bound of 3, so nothing happens.
        bar.setRating(3);
        assertTrue(reviews.isEmpty());
        assertTrue(dialog.isShowing());
        // A rating of 4 is above 3, so the review listener gets it and the dialog closes.
        bar.setRating(4);
        assertEquals(List.of(4), reviews);
        assertFalse(dialog.isShowing());

        // A low rating with OK shows no feedback dialog.
        new FiveStarsDialog(activity, "help@example.org").setForceMode(true).showAfter(-1);
        dialog = latest();
        tapStars(dialog, 2);
        // The latest dialog is still this one, so no feedback dialog was created.
        assertSame(dialog, latest());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void showAfterWaitsForTheStartsAndNotNowWaitsAgain() {
        FiveStarsDialog stars = new FiveStarsDialog(activity, "help@example.org");
        // showAfter counts its calls: with 3, the first two calls show nothing and the third shows
        // the dialog.
        stars.showAfter(3);
        stars.showAfter(3);
        assertNull(ShadowDialog.getLatestDialog());
        stars.showAfter(3);
        AlertDialog dialog = latest();
        assertTrue(dialog.isShowing());
        // The negative button, "not now", starts the count again, so the next single call shows
        // nothing.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        stars.showAfter(3);
        assertSame(dialog, latest());
        assertFalse(dialog.isShowing());
    }
}
