/*
 * Watches a separate WebView, and after each finished page load waits a fixed delay before reading
 * the page. If the page is still on one of two allowed HTTPS origins, it extracts the title, text
 * and tables as JSON, destroys that WebView, and passes the result with kind to window.receivePage
 * in the owner's main WebView. remote is cleared on the first delivery, so at most one result is
 * sent. A crashed renderer sends null instead.
 */
package ru.ixnora.meter;

import android.os.Handler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Source extends WebViewClient implements ValueCallback<String>, Runnable {
    public Main owner;
    public String kind;
    public WebView remote;

    public Source(Main m, String k, WebView w) {
        owner = m;
        kind = k;
        remote = w;
    }

    @Override
    public void onPageFinished(WebView w, String u) {
        // Each finished page schedules another run on this thread's looper, but only the first
        // value that arrives is delivered.
        new Handler().postDelayed(this, Long.parseLong(String.valueOf(new char[] {'2','4','0','0'})));
    }

    @Override
    public void onReceiveValue(String r) {
        WebView remoteView = remote;
        if (remoteView != null) {
            remote = null;
            remoteView.destroy();
            // r is the JSON-encoded result of evaluateJavascript, or "null", so it can be inserted
            // directly as a JavaScript literal.
            String event = "window.receivePage('" + kind + "'," + r + ")";
            WebView webView = owner.web;
            if (webView != null) webView.evaluateJavascript(event, null);
        }
    }

    @Override
    public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
        // Returning true keeps the app alive after the renderer dies, and only the tracked WebView
        // triggers delivery.
        if (remote == v) onReceiveValue("null");
        return true;
    }

    @Override
    public void run() {
        WebView remoteView = remote;
        if (remoteView != null) {
            String address = remoteView.getUrl();
            // The address is checked after the delay, so a page that has moved to another origin
            // gets no extraction and no callback.
            if (address != null && (address.startsWith("https://mosoblgaz.ru/")
                    || address.startsWith("https://www.mosenergosbyt.ru/"))) {
                // Body text is capped at 100000 characters and at most 30 tables are read, each
                // cut to 80000 characters.
                remoteView.evaluateJavascript(
                    "JSON.stringify({title:document.title,body:(document.body.innerText||'').slice(0,100000),tables:Array.from(document.querySelectorAll('table')).slice(0,30).map(t=>t.outerHTML.slice(0,80000))})", this);
            }
        }
    }
}
