package com.zenlerel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Settings in the default preferences, which MainActivity, ScreenActivity and TorchService read:
 * auto_on, persistence and vibro_fback (all true by default) and off_tout, the auto-off in minutes
 * (5 by default; 1 to 60, or 61 for never).
 */
public class SttngsActivity extends Activity {
    private static final int NEVER = 61;
    private SharedPreferences prefs;
    private TextView offToutTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sttngs);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        bindCheckBox(R.id.auto_on_box, "auto_on");
        bindCheckBox(R.id.persistence_box, "persistence");
        bindCheckBox(R.id.vibro_fback_box, "vibro_fback");

        offToutTv = findViewById(R.id.off_tout_tv);
        SeekBar offToutBar = findViewById(R.id.off_tout_bar);
        // Progress 0 to 59 stands for 1 to 60 minutes, progress 60 for never.
        int minutes = prefs.getInt("off_tout", 5);
        offToutBar.setProgress(minutes - 1);
        showOffTout(minutes);
        offToutBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                prefs.edit().putInt("off_tout", progress + 1).apply();
                showOffTout(progress + 1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void bindCheckBox(int id, final String key) {
        CheckBox box = findViewById(id);
        box.setChecked(prefs.getBoolean(key, true));
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean(key, isChecked).apply();
            }
        });
    }

    private void showOffTout(int minutes) {
        offToutTv.setText(getString(R.string.off_tout) + " "
                + (minutes >= NEVER ? "\u221E" : minutes + " " + getString(R.string.minutes)));
    }

    /**
     * Back to MainActivity with sttngs_back, which keeps its next start from switching the torch on.
     */
    @Override
    public void onBackPressed() {
        Intent main = new Intent(this, MainActivity.class);
        main.putExtra("sttngs_back", true);
        startActivity(main);
        finish();
        overridePendingTransition(0, 0);
    }
}
