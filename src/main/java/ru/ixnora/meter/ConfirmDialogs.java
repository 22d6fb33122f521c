package ru.ixnora.meter;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.JsResult;

/** The page's confirm() as a system dialog; only the bundled page may ask. */
final class ConfirmDialogs {
    private ConfirmDialogs() {
    }

    static boolean show(Activity owner, String url, String message, JsResult result) {
        if (!"file:///android_asset/index.html".equals(url)) {
            result.cancel();
            return true;
        }
        // OK confirms; Cancel, back and any other dismissal cancel.
        boolean[] confirmed = {false};
        new AlertDialog.Builder(owner).setMessage(message)
                .setPositiveButton("ОК", (dialog, which) -> confirmed[0] = true)
                .setNegativeButton("Отмена", null)
                .setOnDismissListener(dialog -> {
                    if (confirmed[0]) result.confirm();
                    else result.cancel();
                }).show();
        return true;
    }
}
