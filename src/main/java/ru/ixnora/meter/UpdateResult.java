/*
 * Evaluates one prepared script in the owner's main WebView; UpdateJob posts it through
 * runOnUiThread.
 */
package ru.ixnora.meter;

public class UpdateResult implements Runnable {
    public Main owner;
    public String script;

    public UpdateResult(Main activity, String payload) {
        owner = activity;
        script = payload;
    }

    @Override
    public void run() {
        owner.web.evaluateJavascript(script, null);
    }
}
