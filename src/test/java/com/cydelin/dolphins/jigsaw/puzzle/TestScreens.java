/*
 * Helpers for the screen tests: waitFor steps real time and the main looper's clock together,
 * nextStarted pops the next activity intent, and png renders an activity's window to a file.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Helpers the screen tests share: waiting for background work and writing a screen to a PNG. */
public final class TestScreens {
    private TestScreens() {
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps 50 ms of real time so other threads can progress, then moves the
        // looper clock 100 ms and runs what falls due; 200 rounds therefore advance that clock 20
        // s.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // A condition met only in the last round still passes here.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    public static Intent nextStarted(Activity activity) {
        // Null when nothing further was started; each call removes the intent it returns.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Lays the screen out at the display's size and writes it to target/screens/NAME.png. */
    public static void png(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        int width = UIApplication.screenWidth, height = UIApplication.screenHeight;
        // Measured and laid out by hand at the screen size so that draw has a size to render.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
