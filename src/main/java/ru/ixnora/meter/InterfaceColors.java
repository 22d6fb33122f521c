package ru.ixnora.meter;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.view.Window;

/** System bar colours that follow the page's theme, the same two colours as Gate's cover. */
final class InterfaceColors {
    private InterfaceColors() {
    }

    static boolean systemDark(Activity activity) {
        return (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    @SuppressWarnings("deprecation")
    static void applyBars(Activity activity, boolean dark) {
        Window window = activity.getWindow();
        int color = dark ? 0xFF101916 : 0xFFF5F5EE;
        window.setStatusBarColor(color);
        window.setNavigationBarColor(color);
        View decor = window.getDecorView();
        // Light bars take dark icons; dark bars take light ones.
        int light = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(dark ? flags & ~light : flags | light);
    }
}
