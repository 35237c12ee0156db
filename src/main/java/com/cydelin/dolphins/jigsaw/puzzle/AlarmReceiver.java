/*
 * Schedules puzzle-unlock notifications: each time the alarm fires it unlocks the next locked
 * puzzle, shows a notification with that puzzle's picture, and re-arms the alarm. The position in
 * the unlock sequence is a counter kept in UIApplication.brojacNotifikacija. It is loaded from a
 * file first, then from preferences, and saved again after each unlock. A boot broadcast only
 * re-arms the alarm through AlarmService. The alarm's own broadcast, whose action is the package
 * name, does the unlock and then moves the counter on. The chain ends once the counter passes the
 * last lockable puzzle.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.cydelin.dolphins.jigsaw.puzzle.enums.PuzzleGameState;
import com.cydelin.dolphins.jigsaw.puzzle.start.StartActivity;

import java.io.IOException;
import java.io.InputStream;

public class AlarmReceiver extends BroadcastReceiver {
    public Bitmap bitmap;
    /**
     * Picture decoded from the chosen asset; it becomes the big picture of the notification.
     */
    public Bitmap pozadina;
    /**
     * Asset stream opened for the current counter; it is decoded into pozadina and then closed.
     */
    InputStream bg;

    @Override
    public void onReceive(Context context, Intent intent) {
        final String APP_PREFERENCES_BROJAC = "Brojac";
        UIApplication uiApplication = ((UIApplication) context.getApplicationContext());

        SharedPreferences mSettings = context.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);

        try {
            // The file holds the counter and the puzzle total it was saved with. Its counter is
            // used only when both are positive and the total still matches, so a saved counter is
            // dropped once the number of puzzles changes.
            int[] arr = uiApplication.readFromFile();
            if (arr[0] > 0 && arr[1] > 0 && UIApplication.totalNumOfPuzzles == arr[1]) {
                UIApplication.brojacNotifikacija = arr[0];

            } else {
                UIApplication.brojacNotifikacija = UIApplication.prefs.getInt(APP_PREFERENCES_BROJAC, UIApplication.FIRST_INDEX_OF_LOCKED_PUZZLE);
            }
        } catch (Exception e) {
            // If reading the file throws, the private shared_prefs copy is used instead,
            // defaulting to FIRST_INDEX_OF_LOCKED_PUZZLE.
            UIApplication.brojacNotifikacija = mSettings.getInt(APP_PREFERENCES_BROJAC, UIApplication.FIRST_INDEX_OF_LOCKED_PUZZLE);
        }

        // Acts only while puzzles remain to unlock, and only for the boot broadcast or the alarm's
        // own action. For example, with 40 puzzles and FIRST_INDEX_OF_LOCKED_PUZZLE 5, counters up
        // to 34 pass.
        if (UIApplication.brojacNotifikacija <= UIApplication.totalNumOfPuzzles - UIApplication.FIRST_INDEX_OF_LOCKED_PUZZLE - 1

                && (intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED") ||
                intent.getAction().equalsIgnoreCase(context.getPackageName()))

        ) {
            AssetManager assetManager = context.getAssets();

            // Counters in the first half map to pack1, using the counter itself as the file
            // number, zero-padded below 10: counter 7 gives pack1/07.jpg.
            if (UIApplication.brojacNotifikacija < UIApplication.totalNumOfPuzzles / 2) {
                try {
                    if (UIApplication.brojacNotifikacija < 10) {
                        bg = assetManager.open("categories"
                                + "/" + "pack1" + "/" + "0" + UIApplication.brojacNotifikacija + ".jpg");
                    } else {
                        bg = assetManager.open("categories"
                                + "/" + "pack1" + "/" + UIApplication.brojacNotifikacija + ".jpg");
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            } else {
                try {
                    // In the second half, the pack2 file number is the counter plus
                    // FIRST_INDEX_OF_LOCKED_PUZZLE, wrapped by half the total. With 40 puzzles, an
                    // offset of 5 and counter 22, (22+5)%20 = 7 gives pack2/07.jpg.
                    if ( (UIApplication.brojacNotifikacija + UIApplication.FIRST_INDEX_OF_LOCKED_PUZZLE) % (UIApplication.totalNumOfPuzzles /2)< 10) {
                        Log.e("putanaja1: ", "categories"
                        + "/" + "pack2" + "/" + "0" + (UIApplication.brojacNotifikacija + UIApplication.FIRST_INDEX_OF_LOCKED_PUZZLE) % (UIApplication.totalNumOfPuzzles/2) + ".jpg");
                        bg = assetManager.open("categories"
                        + "/" + "pack2" + "/" + "0" + (UIApplication.brojacNotifikacija + UIApplication.FIRST_INDEX_OF_LOCKED_PUZZLE) % (UIApplication.totalNumOfPuzzles/2) + ".jpg");

                    } else {
                        Log.e("putanaja2: ", "categories"
                                + "/" + "pack2" + "/"  + (UIApplication.brojacNotifikacija + UIApplication.FIRST_INDEX_OF_LOCKED_PUZZLE) % (UIApplication.totalNumOfPuzzles/2) + ".jpg");
                        bg = assetManager.open("categories"
                                + "/" + "pack2" + "/"  + (UIApplication.brojacNotifikacija + UIApplication.FIRST_INDEX_OF_LOCKED_PUZZLE) % (UIApplication.totalNumOfPuzzles/2) + ".jpg");
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            // The stream is closed straight after decoding, since the bitmap no longer needs it.
            pozadina = BitmapFactory.decodeStream(bg);
            if (bg != null) {
                try {
                    bg.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // A reboot shows no notification; the alarm is cancelled and started again so the
            // schedule resumes.
            if (intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) {
                if (UIApplication.brojacNotifikacija <= UIApplication.totalNumOfPuzzles - UIApplication.FIRST_INDEX_OF_LOCKED_PUZZLE - 1) {
                    AlarmService alarm = new AlarmService(context);

                    alarm.stopAlarm();
                    alarm.startAlarm();
                }
            } else
            {
                if (intent.getAction().equalsIgnoreCase(context.getApplicationContext().getPackageName())) {
                    // Tapping the notification or its action button opens StartActivity in a new
                    // task, clearing any existing one.
                    Intent notificationIntent = new Intent(context, StartActivity.class);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    if (UIApplication.brojacNotifikacija < UIApplication.totalNumOfPuzzles / 2) {


                        // The pack1 branch names the first category in the text and saves the same
                        // puzzle index as NONE, which the grid draws as unlocked.
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                                "NOTIF")
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setContentTitle(context.getString(R.string.notification_puzzle_available))
                                .setContentText(context.getString(R.string.notification_part1) + " " + context.getString(R.string.catPack1Title).toUpperCase() + " " + context.getString(R.string.notification_part2))
                                .setAutoCancel(true)
                                .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification))
                                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(pozadina));

                        builder.setContentIntent(pendingIntent);
                        builder.addAction(R.drawable.ic_launcher, context.getString(R.string.notification_icon_text) + " " + context.getString(R.string.app_name), pendingIntent);

                        // The fixed id 1250 means each new unlock notification replaces the
                        // previous one rather than stacking.
                        if (notificationManager != null)
                            notificationManager.notify(1250, builder.build());

                        uiApplication.savePuzzleGameState(context, uiApplication.path("pack1"), UIApplication.brojacNotifikacija,  PuzzleGameState.NONE);

                    } else {
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                                "NOTIF")

                                .setSmallIcon(R.drawable.ic_launcher)
                                .setContentTitle(context.getString(R.string.notification_puzzle_available))
                                .setContentText(context.getString(R.string.notification_part1) + " " + context.getString(R.string.catPack2Title).toUpperCase() + " " + context.getString(R.string.notification_part2))
                                .setAutoCancel(true)
                                .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification))
                                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(pozadina));

                        builder.setContentIntent(pendingIntent);
                        builder.addAction(R.drawable.ic_launcher, context.getString(R.string.notification_icon_text) + " " + context.getString(R.string.app_name), pendingIntent);

                        notificationManager.notify(1250, builder.build());

                        // Saves the same wrapped index that chose the image path, so the unlocked
                        // pack2 puzzle matches the picture shown.
                        uiApplication.savePuzzleGameState(context,uiApplication.path("pack2"),(UIApplication.brojacNotifikacija + UIApplication.FIRST_INDEX_OF_LOCKED_PUZZLE) % (UIApplication.totalNumOfPuzzles/2), PuzzleGameState.NONE);
                    }
                    PuzzlesByCategory.refreshOnBack = false;
                    AlarmService alarm = new AlarmService(context);

                    // The counter advances before the check, so the alarm is re-armed only while
                    // another puzzle is left; after the last one no further alarm is set.
                    UIApplication.brojacNotifikacija++;
                    if (UIApplication.brojacNotifikacija <= UIApplication.totalNumOfPuzzles - UIApplication.FIRST_INDEX_OF_LOCKED_PUZZLE - 1) {
                            alarm.stopAlarm();
                            alarm.startAlarm();
                    }
                    // The new counter goes to shared_prefs and, together with the current total,
                    // to the file read at the top, so the next alarm or boot continues from here.
                    SharedPreferences.Editor editor = mSettings.edit();

                    editor.putInt(APP_PREFERENCES_BROJAC, UIApplication.brojacNotifikacija);
                    editor.commit();
                    editor.apply();


                    uiApplication.writeToFile(UIApplication.brojacNotifikacija + "+" + UIApplication.totalNumOfPuzzles);
                }
            }
        }

    }

}
