/*
 * Schedules a single wake-up broadcast to AlarmReceiver one day from now, and cancels it.
 * alarmIntent builds the same PendingIntent on every call, so stopAlarm cancels exactly what
 * startAlarm set.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * The alarm that brings AlarmReceiver the next unlock, a day ahead.
 */
public class AlarmService {
    static final long INTERVAL_MILLIS = AlarmManager.INTERVAL_DAY;
    Context context;

    public AlarmService(Context context) {
        this.context = context;
    }

    PendingIntent alarmIntent() {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(context.getPackageName());
        // The same target, action and request code 0 make every call match one PendingIntent, and
        // FLAG_UPDATE_CURRENT keeps that one instead of adding another.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void startAlarm() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + INTERVAL_MILLIS, alarmIntent());
    }

    public void stopAlarm() {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent());
    }
}
