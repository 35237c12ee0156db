/*
 * A launcher that opens LatestAppsActivity at once and then finishes itself.
 */
package com.cydelin.dolphins.jigsaw.puzzle.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cydelin.dolphins.jigsaw.puzzle.LatestAppsActivity;

/**
 * The launcher: it leads to the latest-apps screen.
 */
public class StartActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, LatestAppsActivity.class));
        // Finishing takes the launcher off the back stack, so back from the next screen does not
        // land on an empty activity.
        finish();
    }
}
