/*
 * Monthly reading reminder. A "month-end" flag in the "meter-device" preferences arms a wake-up
 * alarm for 18:00 local time on the last day of each month. When it fires, onReceive posts a
 * notification that opens Main and arms the next month. enable stores the flag and calls schedule,
 * which either sets or cancels the same pending intent. Any other broadcast delivered here while
 * enabled only re-arms the alarm. The notification is skipped when Weekly.hasMeters is false or
 * the user has silenced notifications or the channel.
 */
package ru.ixnora.meter;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

public class MonthAlarm extends BroadcastReceiver {
    public static final String ACTION = "ru.ixnora.meter.MONTH_END";
    private static final String CHANNEL = "monthly-readings";

    public boolean enabled(Context context) {
        return context.getSharedPreferences("meter-device", Context.MODE_PRIVATE)
                .getBoolean("month-end", false);
    }

    public void enable(Context context, boolean enabled) {
        SharedPreferences.Editor editor = context.getSharedPreferences("meter-device", Context.MODE_PRIVATE).edit();
        editor.putBoolean("month-end", enabled);
        editor.apply();
        schedule(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // While disabled, nothing is rescheduled; cancelling is left to enable(false).
        if (!enabled(context)) return;
        // Only the reminder action posts a notification; other intents just re-arm the alarm.
        if (ACTION.equals(intent.getAction())) post(context);
        schedule(context);
    }

    /** Sets the next alarm for 18:00 on the last day of the month, or cancels it when disabled. */
    public void schedule(Context context) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent token = token(context);
        if (!enabled(context)) {
            alarms.cancel(token);
            return;
        }
        LocalDate today = LocalDate.now();
        Instant trigger = time(today);
        // Past 18:00 on the month's last day, the alarm moves on a month; time then takes that
        // month's own last day, so plusMonths clamping a day 31 to 30 does not matter.
        if (!trigger.isAfter(Instant.now())) trigger = time(today.plusMonths(1));
        // This is not an exact alarm, so delivery can be deferred, but it may fire in idle mode.
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger.toEpochMilli(), token);
    }

    /**
     * Request code 122 and the explicit component give the same pending intent on every call, so
     * cancel matches the alarm set earlier.
     */
    public PendingIntent token(Context context) {
        Intent intent = new Intent(ACTION);
        intent.setClassName("ru.ixnora.meter", "ru.ixnora.meter.MonthAlarm");
        return PendingIntent.getBroadcast(context, 122, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public Instant time(LocalDate day) {
        return day.withDayOfMonth(day.lengthOfMonth()).atTime(18, 0)
                .atZone(ZoneId.systemDefault()).toInstant();
    }

    public void post(Context context) {
        if (!Weekly.hasMeters(context)) return;
        // The channel is created before the visibility check, because getNotificationChannel
        // returns null for a channel that has never been created; creating it again keeps the
        // user's settings.
        channel(context);
        if (!visible(context)) return;
        Intent opener = new Intent();
        opener.setClassName("ru.ixnora.meter", "ru.ixnora.meter.Main");
        PendingIntent destination = PendingIntent.getActivity(context, 123, opener,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.meter)
                .setContentTitle("Пора снять показания")
                .setContentText("Проверьте журнал выбранных услуг за этот месяц.")
                .setAutoCancel(true);
        builder.setContentIntent(destination);
        NotificationManager notifications =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 123 means a new reminder replaces last month's if it is still shown.
        notifications.notify(123, builder.build());
    }

    public void channel(Context context) {
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                "Замеры в конце месяца", NotificationManager.IMPORTANCE_DEFAULT);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .createNotificationChannel(channel);
    }

    public boolean visible(Context context) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!manager.areNotificationsEnabled()) return false;
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        // A channel the user has set to no importance counts as hidden, even when app
        // notifications are on.
        return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }
}
