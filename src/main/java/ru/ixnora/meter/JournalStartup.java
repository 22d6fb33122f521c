package ru.ixnora.meter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Watches the start of the journal page. When the WebView cannot be made, or the page has not
 * sent "v14:ready" 20 s after its load began, the content is replaced by a plain screen with
 * Recovery19's temporary readings and support details.
 */
final class JournalStartup {
    private static final Map<Activity, Runnable> watches = new WeakHashMap<>();

    private JournalStartup() {
    }

    static void watch(Activity activity) {
        Runnable late = () -> {
            if (watches.remove(activity) != null && !activity.isDestroyed())
                fail(activity, "Страница журнала не ответила за 20 секунд");
        };
        watches.put(activity, late);
        new Handler(Looper.getMainLooper()).postDelayed(late, 20_000);
    }

    static void ready(Activity activity) {
        watches.remove(activity);
    }

    static void fail(Activity activity, String problem) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(activity);
        title.setText("Журнал не открылся");
        title.setTextSize(20);
        layout.addView(title);
        Recovery19.attach(activity, layout, problem);
        activity.setContentView(layout);
    }
}
