/*
 * Checks through Robolectric that opening Main loads the bundled index.html into its WebView. It
 * also checks that the page's ready and theme prompts, sent the way the page sends them, are
 * answered with ok.
 */
package ru.ixnora.meter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JournalTest {
    @Test
    public void opensTheBundledPageAndAnswersReady() {
        Main main = Page.open();
        assertEquals("file:///android_asset/index.html", shadowOf(main.web).getLastLoadedUrl());
        assertEquals("ok", Page.prompt(main, "v14:ready", ""));
        assertEquals("ok", Page.prompt(main, "v14:theme", "dark"));
    }
}
