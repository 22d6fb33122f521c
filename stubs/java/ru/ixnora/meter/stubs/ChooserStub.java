// Stands in for the WebView provider's part of FileChooserParams.parseResult, which Robolectric
// lacks: the picked document of an OK result, else null. Registered in robolectric.properties.
package ru.ixnora.meter.stubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient.FileChooserParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FileChooserParams.class)
public class ChooserStub {
    @Implementation
    protected static Uri[] parseResult(int result, Intent data) {
        return result == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
    }
}
