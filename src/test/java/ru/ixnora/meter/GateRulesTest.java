package ru.ixnora.meter;

import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;
import static ru.ixnora.meter.Page.*;

import android.app.KeyguardManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class GateRulesTest {
    static final String GAS = "window.openQuickMeter(\"gas\")";

    static Intent record(String meter) {
        return new Intent(Gate.QUICK).putExtra("meter", meter);
    }

    static Intent link(String code) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("kompom://meter/" + code));
    }

    static void auth(boolean ok) {
        if (ok) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        else ShadowBiometricPrompt.authenticateCurrentSessionWithError(5, "");
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void dispatchesValidIntentsWhenReadyResumed() {
        ActivityController<Main> c = Robolectric.buildActivity(Main.class, link("abc12")).setup();
        Main m = c.get();
        shadowOf(m.web).getWebChromeClient().onJsPrompt(m.web, "https://x.example/", "v14:ready", "", new JsPromptResult(r -> { }));
        assertEquals("error", prompt(m, "nope", ""));
        assertNull(script(m));
        prompt(m, "v14:ready", "");
        assertEquals("window.openQR18(\"abc12\")", script(m));
        c.pause();
        m.onNewIntent(record("gas"));
        assertNotEquals(GAS, script(m));
        c.resume();
        assertEquals(GAS, script(m));
        for (Intent bad : new Intent[]{link("Abc12"), link("ab12"), record("water"), record("delivery/h1/gas/42/2024-5")}) {
            m.onNewIntent(bad);
            assertEquals(GAS, script(m));
        }
        m.onNewIntent(record("delivery/h1/gas/4.2/2024-05"));
        assertTrue(script(m).contains("4.2"));
    }

    @Test
    public void lockOnlyAfterSuccessHidingAsksAgain() {
        shadowOf(getApplication().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
        Main m = c.get();
        prompt(m, "v14:ready", "");
        prompt(m, "v14:lock-on", "");
        auth(false);
        assertEquals("off", prompt(m, "v14:lock-state", ""));
        prompt(m, "v14:lock-on", "");
        auth(true);
        assertEquals("on", prompt(m, "v14:lock-state", ""));
        m.onTrimMemory(Main.TRIM_MEMORY_UI_HIDDEN);
        assertEquals("locked", prompt(m, "v14:lock-state", ""));
        String before = script(m);
        m.onNewIntent(record("gas"));
        assertEquals(before, script(m));
        c.pause().resume();
        ShadowLooper.idleMainLooper();
        auth(true);
        assertNull(Gate.current.pending);
        assertEquals("on", prompt(m, "v14:lock-state", ""));
    }

    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(getApplication()));

    String text(int widget, int id) {
        return ((TextView) widgets.getViewFor(widget).findViewById(id)).getText().toString();
    }

    @Test
    public void widgetShowsDefaultsForAMissingHome() {
        int w = widgets.createWidget(MeterWidget.class, R.layout.home_widget);
        assertEquals("Мой дом  ", text(w, R.id.widget_title));
        assertEquals("Снимите первое показание", text(w, R.id.widget_reading));
        assertEquals("", text(w, R.id.widget_due));
    }
}
