/*
 * Paints the home screen widget from values stored in the "meter-device" preferences. The active
 * home key selects a JSON summary whose house, cost, last reading and due text fill three text
 * views. When the journal lock flag is set, fixed placeholder texts are shown instead. Both
 * onUpdate and refresh go through paint; refresh finds every widget id of this provider itself, so
 * it can be called after the stored data changes. Layout and view ids are looked up by name at
 * runtime.
 */
package ru.ixnora.meter;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.RemoteViews;

import org.json.JSONObject;

public final class MeterWidget extends AppWidgetProvider {
    /**
     * getIdentifier returns 0 when no resource has that name and kind.
     */
    static int res(Context context, String kind, String name) {
        return context.getResources().getIdentifier(name, kind, context.getPackageName());
    }
    @Override public void onUpdate(Context context, AppWidgetManager widgets, int[] ids) { paint(context, widgets, ids); }

    static void refresh(Context context) {
        try {
            AppWidgetManager widgets = AppWidgetManager.getInstance(context);
            if (widgets == null) return;
            paint(context, widgets, widgets.getAppWidgetIds(new ComponentName(context, MeterWidget.class)));
        } catch (RuntimeException error) {
            Log.w("MeterWidget", "Home screen service unavailable", error);
        }
    }

    static void paint(Context context, AppWidgetManager widgets, int[] ids) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("meter-device", Context.MODE_PRIVATE);
            // Without an active key, "main" is used; a missing summary parses as an empty object,
            // so every optString below falls back to its default.
            String key = prefs.getString("active18", "main");
            JSONObject home = new JSONObject(prefs.getString("home18." + key, "{}"));
            boolean locked = prefs.getBoolean("journal-lock", false);
            for (int id : ids) {
                RemoteViews views = new RemoteViews(context.getPackageName(),
                        res(context, "layout", "home_widget"));
                views.setTextViewText(res(context, "id", "widget_title"), locked ? "Коммунальный Помощник"
                        : home.optString("house", "Мой дом") + "  " + home.optString("cost"));
                views.setTextViewText(res(context, "id", "widget_reading"), locked ? "Откройте защищённый журнал"
                        : home.optString("last", "Снимите первое показание"));
                views.setTextViewText(res(context, "id", "widget_due"), locked ? "" : home.optString("due"));
                // The same pending intent is used for both the widget body and the add button.
                PendingIntent open = Platform18.open(context, "entry", 1018);
                views.setOnClickPendingIntent(res(context, "id", "widget_root"), open);
                views.setOnClickPendingIntent(res(context, "id", "widget_add"), open);
                widgets.updateAppWidget(id, views);
            }
        } catch (Exception error) {
            Log.w("MeterWidget", "Widget not painted", error);
        }
    }
}
