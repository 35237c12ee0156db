/*
 * Robolectric tests of the daily unlock alarm. Each test starts after the puzzle list's first
 * visit has written both packs' puzzle states and scheduled an alarm. The tests then fire the
 * alarm or reschedule it, and check the notification, the unlocked puzzle in the pack's .data.txt
 * JSON, and the counter kept both under Brojac and in the app's counter file. takeAlarm drains the
 * shadow AlarmManager, so each check sees only alarms scheduled since the last call.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cydelin.dolphins.jigsaw.puzzle.enums.PuzzleGameState;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    UIApplication app;
    AlarmManager alarmManager;
    NotificationManager notificationManager;

    @Before
    public void firstVisitOfThePuzzleList() {
        app = (UIApplication) RuntimeEnvironment.getApplication();
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // the list's first visit writes both packs' states and starts the alarm
        Robolectric.buildActivity(PuzzlesByCategory.class, new Intent().putExtra("selectedCategoryIndex", 0)).setup();
    }

    /**
     * Reads puzzle_state of entry id from the JSON array in .data.txt under the pack's folder, so
     * the tests see what was written to disk.
     */
    static String stateOf(UIApplication app, String pack, int id) throws Exception {
        return new JSONArray(UIApplication.readText(new File(app.path(pack), ".data.txt"))).getJSONObject(id).getString("puzzle_state");
    }

    /**
     * Sets the counter in all three places the app keeps it: the file as counter+total, the
     * preference, and the static field. This keeps them in agreement whichever one gets read.
     */
    void setCounter(int counter) {
        app.writeToFile(counter + "+" + UIApplication.totalNumOfPuzzles);
        UIApplication.editor.putInt("Brojac", counter).commit();
        UIApplication.brojacNotifikacija = counter;
    }

    ShadowAlarmManager.ScheduledAlarm takeAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        // After the list is cleared, the next call returns null unless a new alarm was scheduled
        // in between.
        shadowOf(alarmManager).getScheduledAlarms().clear();
        return alarm;
    }

    @Test
    public void firstAlarmUnlocksTheNextPuzzleOfPack1() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = takeAlarm();
        // The first alarm lies about a day ahead; the one-minute slack covers the time between
        // scheduling and this check.
        assertTrue(alarm.getTriggerAtMs() >= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY - 60_000);
        assertEquals("LOCKED", stateOf(app, "pack1", 5));

        // Sending the PendingIntent as the system would, then idling the main looper, runs the
        // receiver.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("NOTIF", notification.getChannelId());
        assertTrue(notification.extras.containsKey(Notification.EXTRA_PICTURE) || notification.extras.containsKey(Notification.EXTRA_PICTURE_ICON));
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("PACK 1"));
        assertEquals("android.resource://" + app.getPackageName() + "/2131558434", notificationManager.getNotificationChannel("NOTIF").getSound().toString());
        assertNotNull(app.getResources().openRawResource(2131558434));
        // Only index 5 opens while index 6 stays locked, and the counter moves to 6 in both the
        // preference and the file.
        assertEquals("NONE", stateOf(app, "pack1", 5));
        assertEquals("LOCKED", stateOf(app, "pack1", 6));
        assertEquals(6, UIApplication.prefs.getInt("Brojac", 0));
        assertEquals(6, app.readFromFile()[0]);
        // Each unlock schedules the next alarm.
        assertNotNull(takeAlarm());
        // the list shows the unlocked puzzle open
        Robolectric.buildActivity(PuzzlesByCategory.class, new Intent().putExtra("selectedCategoryIndex", 0)).setup();
        assertEquals(PuzzleGameState.NONE, app.arrayOfPuzzleStates()[5]);
    }

    @Test
    public void countsPastHalfUnlockPack2AndTheLastStopsTheAlarms() throws Exception {
        takeAlarm();
        // From counter 10 the unlock goes to pack2: index 5 there opens, pack1's index 9 stays
        // locked, and the counter becomes 11.
        setCounter(10);
        // A broadcast with the package name as its action drives the receiver directly, without
        // waiting for an alarm.
        app.sendBroadcast(new Intent(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("NONE", stateOf(app, "pack2", 5));
        assertEquals("LOCKED", stateOf(app, "pack1", 9));
        assertTrue(shadowOf(notificationManager).getAllNotifications().get(0).extras
                .getCharSequence(Notification.EXTRA_TEXT).toString().contains("PACK 2"));
        assertEquals(11, app.readFromFile()[0]);
        assertNotNull(takeAlarm());

        setCounter(14);
        app.sendBroadcast(new Intent(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("NONE", stateOf(app, "pack2", 9));
        assertEquals(15, UIApplication.prefs.getInt("Brojac", 0));
        // Counter 14 opens pack2's index 9 and moves the counter to 15, after which no further
        // alarm is scheduled.
        assertNull(takeAlarm());
    }

    @Test
    public void bootSetsTheAlarmAndPostsNothing() throws Exception {
        takeAlarm();
        // After a reboot the receiver only reschedules the alarm; it posts no notification and
        // unlocks nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(takeAlarm());
        assertEquals(0, shadowOf(notificationManager).getAllNotifications().size());
        assertEquals(PuzzleGameState.LOCKED.toString(), stateOf(app, "pack1", 5));
    }
}
