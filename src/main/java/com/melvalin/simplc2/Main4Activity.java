/*
 * Turns the layout text from the intent into a grid of LadderCell views and drives them with a
 * repeating scan on the main thread. onCreate parses the records, sizes the grid to whole rows of
 * six, fills the cells the records name, seeds states with false for every cell's address and only
 * then posts the first pass. The switches write into the same states map the cells use on each
 * pass, and the scan keeps posting itself until onDestroy removes it.
 */
package com.melvalin.simplc2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.GridLayout;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The simulator: rebuilds the ladder that Main3Activity.actionPlay sends and scans it 20 times a
 * second while the user switches the inputs I1-I4. LadderCell reads and writes states by address.
 */
public class Main4Activity extends AppCompatActivity {
    /**
     * Keyed by address text: onCreate seeds an entry for every cell's name label, and switchInput
     * overwrites the entries named by the switches' ids.
     */
    public HashMap<String, Boolean> states = new HashMap<>();
    public ArrayList<LadderCell> cells = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    // One pass every 50 ms, in child order, so a timer preset of N seconds is N x 20 passes. The
    // next pass is timed from this one's start, so the time a pass takes does not slow the scan.
    private final Runnable scan = new Runnable() {
        @Override
        public void run() {
            long start = SystemClock.uptimeMillis();
            for (int i = 0; i < cells.size(); i++) {
                cells.get(i).evaluate();
            }
            handler.postAtTime(this, start + 50);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main4);
        Intent intent = getIntent();
        String layout = intent.getStringExtra("com.melvalin.plcsim3.MESSAGE2");

        GridLayout gridLayout = findViewById(R.id.gridLayout);
        // The records are the ones Main3Activity.loadTemplate reads:
        // "(index-drawableId-entryName-address-preset-branchUp-branchDown)". "{}" has none.
        if (layout.length() >= 4) {
            // Cutting two characters off each end drops the leading "{(" and trailing ")}", and
            // splitting on ")(" leaves one record per cell, e.g. "{(0-…)(41-…)}" gives "0-…" and
            // "41-…".
            String[] records = layout.substring(2, layout.length() - 2).split("\\)\\(");
            // The last record is taken as the highest index, so the records must come in ascending
            // index order.
            int lastIndex = Integer.parseInt(records[records.length - 1].split("-", -1)[0]);
            // Whole rows of six up to the last used index: 41 gives (6 + 1) × 6 = 42 cells, and 17
            // gives 18.
            for (int i = 0; i < (lastIndex / 6 + 1) * 6; i++) {
                gridLayout.addView(new LadderCell(this));
            }
            for (String record : records) {
                // The limit -1 keeps empty fields, so a record with no address or preset still has
                // seven fields: "6-id-blank---true-false" splits to 6, id, blank, "", "", true,
                // false.
                String[] fields = record.split("-", -1);
                LadderCell cell = (LadderCell) gridLayout.getChildAt(Integer.parseInt(fields[0]));
                // The drawable is looked up again from its entry name in fields[2]; fields[1] is
                // never read.
                int symbol = getResources().getIdentifier(fields[2], "drawable", getPackageName());
                cell.symbolImage.setImageResource(symbol);
                cell.symbolImage.setTag(symbol);
                cell.nameLabel.setText(fields[3]);
                cell.presetLabel.setText(fields[4]);
                // Boolean.valueOf gives true only for "true" in any letter case, so any other text
                // leaves the branch hidden.
                if (Boolean.valueOf(fields[5])) {
                    cell.branchUpImage.setVisibility(View.VISIBLE);
                }
                if (Boolean.valueOf(fields[6])) {
                    cell.branchDownImage.setVisibility(View.VISIBLE);
                }
            }
        }

        // Every address a contact reads must be in states before the first pass.
        for (int i = 0; i < gridLayout.getChildCount(); i++) {
            LadderCell cell = (LadderCell) gridLayout.getChildAt(i);
            cells.add(cell);
            // A repeated address is only put again with false, so it keeps a single entry.
            states.put(cell.nameLabel.getText().toString(), false);
            cell.initializeCell();
        }

        AdView mAdView = findViewById(R.id.adView);
        // The flag defaults to false, so ads load unless the caller passed isNoAds as true.
        if (!intent.getBooleanExtra("isNoAds", false)) {
            AdRequest.Builder adRequest = new AdRequest.Builder();
            adRequest.setRequestAgent("android_studio:ad_template");
            mAdView.loadAd(adRequest.build());
        } else {
            mAdView.setVisibility(View.GONE);
        }

        handler.post(scan);
    }

    /**
     * The input switches I1-I4 call this: the switch's id name is the address it sets.
     */
    public void switchInput(View view) {
        states.put(getResources().getResourceEntryName(view.getId()), ((Switch) view).isChecked());
    }

    @Override
    protected void onDestroy() {
        // Without this the scan would go on posting itself after the activity is gone.
        handler.removeCallbacks(scan);
        super.onDestroy();
    }
}
