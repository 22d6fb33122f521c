package ru.ixnora.meter;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.JsPromptResult;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Plays the page's side: prompt() through Main's own chrome client, as the WebView would. */
final class Page {
    private Page() {
    }

    static Main open() {
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    static String prompt(Main main, String message, String value) {
        String[] answer = new String[1];
        JsPromptResult result = new JsPromptResult(done -> answer[0] = ((JsPromptResult) done).getStringResult());
        shadowOf(main.web).getWebChromeClient().onJsPrompt(main.web, "file:///android_asset/index.html",
                message, value, result);
        ShadowLooper.idleMainLooper();
        return answer[0];
    }

    /** The last script the app evaluated in the page, after the main looper ran. */
    static String script(Main main) {
        ShadowLooper.idleMainLooper();
        return shadowOf(main.web).getLastEvaluatedJavascript();
    }
}
