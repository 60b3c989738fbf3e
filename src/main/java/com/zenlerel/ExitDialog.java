/*
 * Inflates the exit layout and wires its two buttons. Exit dismisses the dialog and then finishes
 * the activity passed in. Rate dismisses it and opens a FiveStarsDialog right away. Both
 * preference flags are read once, in onCreate, so a flag that changes while this dialog is showing
 * affects only the next dialog built.
 */
package com.zenlerel;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.zenlerel.ratedialog.FiveStarsDialog;

/**
 * Asked on back from MainActivity: Exit finishes the activity; Rate, shown until the user has
 * asked not to be asked again (dnt_show_star) or has rated, opens the rate dialog.
 */
public class ExitDialog extends Dialog {
    private final Activity activity;

    public ExitDialog(Activity activity, int themeResId) {
        super(activity, themeResId);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exit_dialog);
        setCanceledOnTouchOutside(true);
        findViewById(R.id.exit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before finish so it is not left showing over an activity
                // that is finishing.
                dismiss();
                activity.finish();
            }
        });
        View rateButton = findViewById(R.id.rate_button);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Both flags default to false, so Rate shows until one of them is written. DialogsTest
        // sets the first with the never button and the second by giving a five-star rating.
        if (prefs.getBoolean("dnt_show_star", false) || prefs.getBoolean(FiveStarsDialog.SP_DISABLED, false)) {
            rateButton.setVisibility(View.GONE);
        } else {
            rateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // showAfter(-1) shows the rate dialog on this first call. Its never button is
                    // the neutral one that writes dnt_show_star.
                    new FiveStarsDialog(activity, activity.getString(R.string.support_email))
                            .showNeverButton(true)
                            .showAfter(-1);
                }
            });
        }
    }
}
